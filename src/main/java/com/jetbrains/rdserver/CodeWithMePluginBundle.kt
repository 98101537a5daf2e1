/*
 * Supplies localized plugin strings from the messages.CodeWithMePluginBundle resource bundle,
 * formatting parameters into them.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

private const val BUNDLE: String = "messages.CodeWithMePluginBundle"

object CodeWithMePluginBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
