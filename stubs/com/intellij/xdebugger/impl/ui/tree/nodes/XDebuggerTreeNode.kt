// Stand-in for the host platform: a node of the debugger's variables tree.
package com.intellij.xdebugger.impl.ui.tree.nodes

open class XDebuggerTreeNode {
  val children = ArrayList<XDebuggerTreeNode>()
}
