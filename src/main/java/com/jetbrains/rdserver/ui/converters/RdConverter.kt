package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.awt.Component
import java.lang.reflect.ParameterizedType
import javax.swing.JPanel

/** How a converted component is followed: for which client session, and whether client clicks are replayed on it. */
data class TrackOptions(val session: ClientAppSession, val trackClicks: Boolean = false)

/**
 * Converts host components of type [T] into controls the client draws itself. Converters are
 * extensions; the component type is the one the class gives for [T].
 */
interface RdConverter<T : Component> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl

  companion object {
    val EP_NAME = ExtensionPointName<RdConverter<*>>("com.jetbrains.rdserver.rdConverter")
  }
}

private fun RdConverter<*>.componentClass(): Class<*> =
  javaClass.genericInterfaces.filterIsInstance<ParameterizedType>().first { it.rawType == RdConverter::class.java }.actualTypeArguments[0] as Class<*>

/**
 * The client control for this component: from the first converter of its type, else from the
 * panel converter for a panel, else the component is projected to the client as it is.
 */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  val converter = RdConverter.EP_NAME.extensionList.firstOrNull { it.componentClass().isInstance(this) } ?: JPanelConverter().takeIf { this is JPanel }
  @Suppress("UNCHECKED_CAST")
  return (converter as RdConverter<Component>?)?.convert(this, trackOptions, lifetime)
         ?: createDirectTransferComponent(lifetime, trackOptions.session, this)
}
