package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ui.bedsl.util.ColumnDefinition
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty
import java.util.EnumSet

/**
 * Chooses the columns the Ports tab shows; the first extension wins, with none all columns are shown.
 */
interface PortForwardingColumnsCustomization {
  val columns: Set<PortForwardingBackendControlCenterColumns>
}

object PortForwardingTabUtils {
  val EP_NAME = ExtensionPointName<PortForwardingColumnsCustomization>("com.jetbrains.rdserver.portForwardingColumnsCustomization")

  /**
   * A value folded with [op] from [initial] over the current values of [properties], folded again
   * whenever one of them changes while [lifetime] lives.
   */
  fun <T : Any, R : Any> fold(properties: List<IOptPropertyView<T>>, lifetime: Lifetime, initial: R, op: (R, T?) -> R): IOptPropertyView<R> {
    val result = OptProperty(initial)
    val update = { result.set(properties.fold(initial) { acc, property -> op(acc, property.valueOrNull) }) }
    properties.forEach { it.change.advise(lifetime) { update() } }
    update()
    return result
  }

  fun readColumnsFromExtension(): Set<PortForwardingBackendControlCenterColumns> =
    EP_NAME.extensionList.firstOrNull()?.columns ?: EnumSet.allOf(PortForwardingBackendControlCenterColumns::class.java)

  /**
   * The definitions, given in the order of [PortForwardingBackendControlCenterColumns], of the columns shown.
   */
  fun filterPortForwardingColumns(vararg columns: ColumnDefinition): List<ColumnDefinition> {
    val shown = readColumnsFromExtension()
    return columns.filterIndexed { index, _ -> PortForwardingBackendControlCenterColumns.entries[index] in shown }
  }
}
