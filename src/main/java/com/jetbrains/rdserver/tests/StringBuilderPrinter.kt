/*
 * A Printer that appends only plain printed text to the given builder and ignores content type.
 */
package com.jetbrains.rdserver.tests

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.testframework.Printable
import com.intellij.execution.testframework.Printer
import com.intellij.execution.ui.ConsoleViewContentType

class StringBuilderPrinter(private val sb: java.lang.StringBuilder) : Printer {
    override fun print(text: String, contentType: ConsoleViewContentType) {
        sb.append(text)
    }

    override fun onNewAvailable(printable: Printable) {
    }

    /**
     * Hyperlink text is dropped, so the builder holds only the output passed to print.
     */
    override fun printHyperlink(text: String, info: HyperlinkInfo?) {
    }

    override fun mark() {
    }
}
