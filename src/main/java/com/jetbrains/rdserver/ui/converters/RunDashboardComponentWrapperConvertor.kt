/*
 * Converts a run dashboard component wrapper into a BeRunDashboardComponentWrapper by first
 * converting it as a panel, then pairing that model with the component's project id and content
 * id.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.platform.execution.dashboard.RunDashboardComponentWrapper
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRunDashboardComponentWrapper
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime

class RunDashboardComponentWrapperConvertor : RdConverter<RunDashboardComponentWrapper> {
    override fun convert(component: RunDashboardComponentWrapper, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // The panel conversion reuses the same track options and lifetime.
        val contentModel = JPanelConverter().convert(component, trackOptions, lifetime)
        return BeRunDashboardComponentWrapper(component.project.getRdProjectId(),
            component.contentId,
            contentModel)
    }
}
