// Stand-in for the client UI library: Swing borders as protocol models (their insets).
package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.ide.model.uiautomation.BeBorder
import javax.swing.border.AbstractBorder
import javax.swing.border.Border

fun Border.toModel(): BeBorder? = (this as? AbstractBorder)?.getBorderInsets(null)?.let { BeBorder(it.top, it.left, it.bottom, it.right) }
