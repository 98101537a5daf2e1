// Stand-in for the host platform: a stack frame that gives its own background colour.
package com.intellij.xdebugger.impl.frame

import com.intellij.xdebugger.frame.XStackFrame
import java.awt.Color

abstract class XStackFrameWithCustomBackgroundColor : XStackFrame() {
  abstract val backgroundColor: Color?
}
