// Stand-in for the host platform: the label shown by status bar widgets.
package com.intellij.ide.ui

import javax.swing.JLabel

open class RiderWidgetLabel(text: String? = null) : JLabel(text)
