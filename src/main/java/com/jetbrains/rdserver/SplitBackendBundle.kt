/*
 * Looks up the backend's localized messages by key, with params filled in.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

private const val BUNDLE: String = "messages.SplitBackendBundle"

object SplitBackendBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
