package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent

object ComponentConverterUtil {
  /** Copies the component's enabled and visible state and tooltip into the control. */
  fun initDefaultProperties(beControl: BeControl, component: Component) {
    beControl.enabled.set(component.isEnabled)
    beControl.visible.set(component.isVisible)
    beControl.tooltip.set((component as? JComponent)?.toolTipText)
  }

  /** Replays a left click with [clickCount] on the component, at [point] or else its centre. */
  fun sendSyntheticClick(component: Component, clickCount: Int, point: Point?) {
    val at = point ?: Point(component.width / 2, component.height / 2)
    for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
      val modifiers = if (id == MouseEvent.MOUSE_PRESSED) MouseEvent.BUTTON1_DOWN_MASK else 0
      component.dispatchEvent(MouseEvent(component, id, System.currentTimeMillis(), modifiers, at.x, at.y, clickCount, false, MouseEvent.BUTTON1))
    }
  }
}
