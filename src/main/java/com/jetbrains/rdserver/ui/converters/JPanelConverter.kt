/*
 * Turns a Swing panel into a client BePanel. Each child goes through toBeModel, which picks a
 * converter per child or projects it directly. The panel's enabled, visible and tooltip values are
 * then copied and kept in step while the lifetime lasts.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BePanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JPanel

/** A panel becomes a client panel of its converted children. */
class JPanelConverter : RdConverter<JPanel> {
  override fun convert(component: JPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Children are converted in component order with the same options and lifetime, so a nested
    // JPanel comes back through this converter.
    val panel = BePanel(component.components.map { it.toBeModel(trackOptions, lifetime) })
    // Current values are set first, because tracking only reacts to later changes and the client
    // would otherwise miss the starting state.
    ComponentConverterUtil.initDefaultProperties(panel, component)
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, panel, lifetime)
    return panel
  }
}
