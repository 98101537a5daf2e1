// Stand-in for the protocol library: icons as protocol models, identified by their text.
package com.jetbrains.rd.ui.icons

import com.jetbrains.ide.model.uiautomation.BeIcon
import javax.swing.Icon

fun Icon.toModel(): BeIcon = BeIcon(toString())
