// Stand-in for the host platform: the breakpoint types that can be put at a position, and
// expressions made from text.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

object XBreakpointUtil {
  @JvmStatic fun getAvailableLineBreakpointTypes(project: Project, position: XSourcePosition, editor: Editor?): List<XLineBreakpointType<*>> =
    XLineBreakpointType.EXTENSION_POINT_NAME.extensionList.filter { it.canPutAt(position.file, position.line, project) }
}

class XExpressionImpl(override val expression: String) : XExpression {
  companion object {
    @JvmStatic fun fromText(text: String): XExpressionImpl = XExpressionImpl(text)
  }
}
