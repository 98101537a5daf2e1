// Stand-in for the protocol library: colours as protocol models.
package com.jetbrains.rd.platform.colors

import com.jetbrains.ide.model.uiautomation.BeColor
import java.awt.Color

fun Color.toModel(): BeColor = BeColor(rgb)
