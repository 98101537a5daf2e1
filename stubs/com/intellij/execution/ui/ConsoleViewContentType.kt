// Stand-in for the host platform: content types of console text, one per process output kind.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.Key

/**
 * In this stub only the STDERR and SYSTEM keys get their own content type; any other key gives
 * NORMAL_OUTPUT.
 */
class ConsoleViewContentType(val name: String, val attributesKey: TextAttributesKey?) {
  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributesKey("CONSOLE_NORMAL_OUTPUT"))
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", TextAttributesKey("CONSOLE_ERROR_OUTPUT"))
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", TextAttributesKey("CONSOLE_SYSTEM_OUTPUT"))
    @JvmField val USER_INPUT = ConsoleViewContentType("USER_INPUT", TextAttributesKey("CONSOLE_USER_INPUT"))

    @JvmStatic fun getConsoleViewType(processOutputType: Key<*>): ConsoleViewContentType = when (processOutputType) {
      ProcessOutputTypes.STDERR -> ERROR_OUTPUT
      ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
      else -> NORMAL_OUTPUT
    }
  }
}
