/*
 * Gives the protocol's range with the same start and end offsets.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.RdTextRange

fun TextRange.toRdTextRange(): RdTextRange = RdTextRange(startOffset, endOffset)
