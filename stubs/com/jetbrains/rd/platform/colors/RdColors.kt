// Stand-in for the protocol library: colours and colour keys from the protocol.
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.jetbrains.codeWithMe.model.RdColor
import java.awt.Color

fun RdColor.toColor(): Color = Color(argb, true)

fun String.toKey(): ColorKey = ColorKey.find(this)
