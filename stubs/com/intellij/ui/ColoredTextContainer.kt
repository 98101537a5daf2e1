// Stand-in for the host platform: something that text fragments, an icon and a tooltip are
// appended to.
package com.intellij.ui

import javax.swing.Icon

interface ColoredTextContainer {
  fun append(fragment: String, attributes: SimpleTextAttributes)
  fun append(fragment: String, attributes: SimpleTextAttributes, tag: Any?) = append(fragment, attributes)
  fun setIcon(icon: Icon?)
  fun setToolTipText(text: String?)
}
