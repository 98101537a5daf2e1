package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsConfiguration
import javax.swing.JComponent

/** Size and screen a projected component is laid out for before it is shown. */
data class RenderingContext(val width: Int, val height: Int, val graphicsConfiguration: GraphicsConfiguration?)

/** Client property under which a component may keep the Throwable recorded where it was created. */
const val CREATION_STACK_PROPERTY = "lux.creation.stack"

/** The container and its ancestors, innermost first, by class name. */
fun collectHierarchy(container: Container?): String =
  generateSequence(container) { it.parent }.joinToString(" < ") { it.javaClass.simpleName.ifEmpty { it.javaClass.name } }

fun JComponent?.getCreationStack(): String? = (this?.getClientProperty(CREATION_STACK_PROPERTY) as? Throwable)?.stackTraceToString()

/** Gives a special client view for a projected component, or null to leave it to the others. */
interface BeneluxViewProvider {
  fun createBeneluxView(lifetime: Lifetime, session: ClientAppSession?, component: Component, luxAdapter: LuxPanelAdapter): BeneluxView?

  companion object {
    val EP_NAME = ExtensionPointName<BeneluxViewProvider>("com.jetbrains.rdserver.beneluxViewProvider")
  }
}

/**
 * Projects the component to the client for the lifetime and gives its control: a provider's view,
 * else a plain view of the host window. [dataContextComponent] answers data for the hosted component.
 */
fun createDirectTransferComponent(lifetime: Lifetime, session: ClientAppSession, component: Component, dataContextComponent: Component? = null): BeControl {
  // Rendered at its preferred size until the client gives one, so its host window is shown and lays out.
  val renderingContext = component.preferredSize.let { RenderingContext(it.width, it.height, component.graphicsConfiguration) }
  val adapter = LuxHostService.getInstance().luxifyComponent(lifetime, component, fosterParent = dataContextComponent, preRenderInfo = renderingContext)
  return BeneluxViewProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.createBeneluxView(lifetime, session, component, adapter) }
         ?: BeneluxView(adapter.luxId)
}
