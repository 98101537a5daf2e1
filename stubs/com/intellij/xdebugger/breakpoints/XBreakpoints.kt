// Stand-in for the host platform: line breakpoint types (extensions) and the breakpoints set in
// a project.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

abstract class XLineBreakpointType<P>(val id: String, val title: String) {
  abstract val enabledIcon: Icon
  open fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean = false

  companion object {
    @JvmField val EXTENSION_POINT_NAME = ExtensionPointName<XLineBreakpointType<*>>("com.intellij.xdebugger.breakpointType")
  }
}

class XLineBreakpoint(val type: XLineBreakpointType<*>, val file: VirtualFile, val line: Int) {
  /**
   * Setting it here only stores the flag, while the platform's breakpoints also tell the project's
   * breakpoint listeners that the breakpoint changed.
   */
  var isEnabled = true
}

class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XLineBreakpoint>()

  val allBreakpoints: List<XLineBreakpoint> get() = breakpoints.toList()

  fun addLineBreakpoint(type: XLineBreakpointType<*>, file: VirtualFile, line: Int): XLineBreakpoint =
    XLineBreakpoint(type, file, line).also { breakpoints.add(it) }

}
