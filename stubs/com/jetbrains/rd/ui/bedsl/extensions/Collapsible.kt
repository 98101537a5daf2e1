// Stand-in for the protocol library's control builders: a collapsible panel with a title.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl

fun inCollapsiblePanel(content: BeControl, title: String, expanded: Boolean) = BeCollapsiblePanel(content, title, expanded)
