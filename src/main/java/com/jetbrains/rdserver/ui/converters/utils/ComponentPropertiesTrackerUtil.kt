package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener

object ComponentPropertiesTrackerUtil {
  /** Calls [onChange] on each property change of the component while the lifetime lives. */
  fun trackComponentProperties(component: Component, trackOptions: TrackOptions, lifetime: Lifetime, onChange: () -> Unit) {
    val listener = PropertyChangeListener { onChange() }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(listener) }, { component.removePropertyChangeListener(listener) })
  }

  /**
   * Keeps the control's enabled, visible and tooltip values in step with the component; with
   * trackClicks, clicks on the control in the client are replayed on the component.
   */
  fun trackComponentDefaultProperties(component: Component, trackOptions: TrackOptions, beControl: BeControl, lifetime: Lifetime) {
    val update = { ComponentConverterUtil.initDefaultProperties(beControl, component) }
    trackComponentProperties(component, trackOptions, lifetime, update)
    val visibility = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = update()
      override fun componentHidden(e: ComponentEvent) = update()
    }
    lifetime.bracketIfAlive({ component.addComponentListener(visibility) }, { component.removeComponentListener(visibility) })
    if (trackOptions.trackClicks) {
      beControl.click.advise(lifetime) { ComponentConverterUtil.sendSyntheticClick(component, it, null) }
    }
  }
}
