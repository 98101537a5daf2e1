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
        val riderWidgetButton = BeRiderWidgetLabel(false)
        ComponentConverterUtil.initDefaultProperties(riderWidgetButton, component)
        riderWidgetButton.text.set(component.text)
        riderWidgetButton.iconTextGap.set(component.iconTextGap)
        riderWidgetButton.setTextPosition(component.horizontalTextPosition)

        // Icon, border and foreground are re-read on every tracked property change. Text, icon gap
        // and text position are copied only once, above.
        fun setValues() {
            riderWidgetButton.icon.set(component.icon?.toModel())
            riderWidgetButton.border.set(component.border?.toModel()?.let { BeBorderModifier(it) })
            riderWidgetButton.foreground.set(component.foreground.toModel())
        }

        setValues()
        ComponentPropertiesTrackerUtil.trackComponentProperties(component, trackOptions, lifetime) {
            setValues()
        }

        // A guest click is replayed on the Swing label as a synthetic single click (count 1).
        val button = riderWidgetButton.button(lifetime, BeButtonStyle.NO_BORDER) {
            val feelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(trackOptions.session)
            feelLuckyUiHelper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
                ComponentConverterUtil.sendSyntheticClick(component, 1, null)
            }
        }

        button.beInit(riderWidgetButton, button.controlId.value)
        // Default-property tracking is attached to the wrapping button, since that is the control
        // returned to the guest.
        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, button, lifetime)

        return button
    }
}
