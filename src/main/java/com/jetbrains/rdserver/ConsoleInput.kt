package com.jetbrains.rdserver

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource

/** Types what a client enters into [console] as user input, for as long as [lifetime] lasts. */
fun adviseOnUserInput(lifetime: Lifetime, console: ConsoleView, input: ISource<String>) {
  input.advise(lifetime) { text -> console.print(text, ConsoleViewContentType.USER_INPUT) }
}
