// Stand-in for the protocol library: text attributes from the protocol.
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.codeWithMe.model.RdTextAttributes
import com.jetbrains.rd.platform.colors.toColor

fun RdTextAttributes.toTextAttributes() = TextAttributes(foreground?.toColor(), background?.toColor(), fontType)
