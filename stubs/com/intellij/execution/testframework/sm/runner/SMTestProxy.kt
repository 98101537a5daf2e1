// Stand-in for the host platform: the test runner's proxies, one per suite or test, in a tree
// under a root proxy that carries the run's execution id and console properties.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Location
import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.execution.testframework.Printable
import com.intellij.execution.testframework.Printer
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/** The two sides of a failed comparison. */
class DiffProvider(val left: String, val right: String)

open class SMTestProxy(val name: String, val isSuite: Boolean, val locationUrl: String?) : AbstractTestProxy(), Printable, Disposable {
  var parent: SMTestProxy? = null
    private set
  val children = ArrayList<SMTestProxy>()
  var id: String? = null
  var location: Location? = null
  var duration: Long? = null
  var errorMessage: String? = null
  var stacktrace: String? = null
  var magnitudeInfo: TestStateInfo.Magnitude = TestStateInfo.Magnitude.NOT_RUN_INDEX
  var diffViewerProvider: DiffProvider? = null
  /** The text this proxy prints on a printer. */
  val output = StringBuilder()

  fun addChild(child: SMTestProxy) {
    children.add(child)
    child.parent = this
  }

  /** The enclosing root; null (despite the type) for a proxy outside any root's tree. */
  open val root: SMRootTestProxy get() = unchecked(generateSequence(this) { it.parent }.firstOrNull { it is SMRootTestProxy })

  override fun getLocation(project: Project, searchScope: GlobalSearchScope): Location? = location

  override fun printOn(printer: Printer) = printer.print(output.toString(), ConsoleViewContentType.NORMAL_OUTPUT)

  override fun dispose() {}

  override fun toString() = "SMTestProxy($name, $locationUrl)"

  class SMRootTestProxy(val executionId: Long, val testConsoleProperties: TestConsoleProperties) : SMTestProxy("[root]", true, null)
}

@Suppress("UNCHECKED_CAST")
private fun <T> unchecked(value: Any?): T = value as T
