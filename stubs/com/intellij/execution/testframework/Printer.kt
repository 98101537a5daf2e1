// Stand-in for the host platform: printers that test proxies print their output to.
package com.intellij.execution.testframework

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType

interface Printable {
  fun printOn(printer: Printer)
}

interface Printer {
  fun print(text: String, contentType: ConsoleViewContentType)
  fun onNewAvailable(printable: Printable)
  fun printHyperlink(text: String, info: HyperlinkInfo?)
  fun mark()
}
