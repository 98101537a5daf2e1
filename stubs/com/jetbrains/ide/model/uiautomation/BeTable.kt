// Stand-in for the protocol models: a table with a toolbar. Its lines are the controls of each
// row; the client presses a toolbar button with the selected row's index.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

class BeTableActionButton(val action: String) : BeControl() {
  val pressed = Signal<Int>()
}

class BeTableWithToolbar(val columns: List<String>, val emptyText: String?) : BeControl() {
  val lines = ViewableList<List<BeControl>>()
  val toolbar = ArrayList<BeControl>()
  /** The lifetime of the table's builder, for the toolbar's handlers. */
  internal var lifetime: Lifetime = Lifetime.Eternal
}
