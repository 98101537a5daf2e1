// Stand-in for the host platform: user data kept on a Swing component.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object UiUtils {
  @JvmStatic fun <T> putUserData(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T> getUserData(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?
}
