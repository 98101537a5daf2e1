// Stand-in for the host platform: the debugger's variables tree, remembering expanded paths.
package com.intellij.xdebugger.impl.ui.tree

import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import javax.swing.tree.TreePath

class XDebuggerTree(val root: XDebuggerTreeNode) {
  val expandedPaths = ArrayList<TreePath>()

  fun expandPath(path: TreePath) { expandedPaths.add(path) }
}
