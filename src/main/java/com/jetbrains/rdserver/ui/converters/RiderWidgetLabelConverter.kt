/*
 * Turns a RiderWidgetLabel into a model label wrapped in a borderless button, and the button is
 * what the caller gets back. Text, icon gap and text position are copied once. Icon, border and
 * foreground are sent once and then re-sent whenever the tracker reports a property change during
 * the lifetime. A click on the button is replayed on the original component as a synthetic click.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.RiderWidgetLabel
import com.jetbrains.ide.model.uiautomation.BeBorderModifier
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRiderWidgetLabel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker

class RiderWidgetLabelConverter : RdConverter<RiderWidgetLabel> {

    override fun convert(component: RiderWidgetLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val riderWidgetLabel = BeRiderWidgetLabel(false)
        ComponentConverterUtil.initDefaultProperties(riderWidgetLabel, component)
        riderWidgetLabel.text.set(component.text)
        riderWidgetLabel.iconTextGap.set(component.iconTextGap)
        riderWidgetLabel.setTextPosition(component.horizontalTextPosition)

        // The initial sync and the tracker callback both use this function, so they always push
        // the same three properties. A missing icon or border is sent as null.
        fun setValues() {
            riderWidgetLabel.icon.set(component.icon?.toModel())
            riderWidgetLabel.border.set(component.border?.toModel()?.let { BeBorderModifier(it) })
            riderWidgetLabel.foreground.set(component.foreground.toModel())
        }

        setValues()
        // Text and iconTextGap are not refreshed here, so later changes to them do not reach the
        // model.
        ComponentPropertiesTrackerUtil.trackComponentProperties(component, trackOptions, lifetime) {
            setValues()
        }

        val button = riderWidgetLabel.button(lifetime, BeButtonStyle.NO_BORDER) {
            val feelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(trackOptions.session)
            // The synthetic click runs inside the interaction marker through the session's helper.
            feelLuckyUiHelper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
                ComponentConverterUtil.sendSyntheticClick(component, 1, null)
            }
        }

        button.beInit(riderWidgetLabel, button.controlId.value)
        // Default properties are tracked against the button, not the inner label, because the
        // button is the control that is returned.
        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, button, lifetime)

        return button
    }
}
