// Stand-in for the protocol models: widget controls (a widget label, a run dashboard wrapper).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

class BeRiderWidgetLabel(val isSelected: Boolean) : BeControl() {
  val text = Property<String?>(null)
  val iconTextGap = Property(0)
  val textPosition = Property(0)
  val icon = Property<BeIcon?>(null)
  val border = Property<BeBorderModifier?>(null)
  val foreground = Property<BeColor?>(null)

  fun setTextPosition(position: Int) = textPosition.set(position)
}

class BeRunDashboardComponentWrapper(val projectId: String, val contentId: Int, val content: BeControl) : BeControl()
