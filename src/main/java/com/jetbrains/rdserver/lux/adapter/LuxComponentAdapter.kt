package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.LxComponent
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.put
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Dimension
import java.awt.GraphicsConfiguration
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * A host window (or a component hosted in one) shown on the client through its [model]. It is
 * registered with the host service under [luxId] for as long as [lifetime] lives: until the owner's
 * lifetime ends or the window is disposed.
 */
abstract class LuxComponentAdapter(ownerLifetime: Lifetime, val model: LxComponent, val window: Window) {
  val lifetime: Lifetime = ownerLifetime.createNested().also { definition ->
    val closedListener = object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = definition.terminate()
    }
    window.addWindowListener(closedListener)
    definition.onTermination { window.removeWindowListener(closedListener) }
  }

  val logger: Logger = Logger.getInstance(javaClass)
  val paranoidLogger: Logger = Logger.getInstance("paranoid#" + javaClass.name)

  val luxId: Int = LuxHostService.getInstance().register(lifetime, this)

  var graphicsConfiguration: GraphicsConfiguration? = null

  private val bindings = SequentialLifetimes(lifetime)

  /** Shows the model on the connection's client, ending an earlier binding; sizes from the client come back through [receiveSize]. */
  fun bindTo(connection: LuxHostConnection) {
    val bindingLifetime = bindings.next()
    connection.components.put(bindingLifetime, luxId, model)
    model.clientSize.advise(bindingLifetime) { receiveSize(it.width, it.height) }
    sendSizeToClientIfNeeded(null)
  }

  open fun receiveSize(width: Int, height: Int) {
    model.size.set(LxSize(width, height))
  }

  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {}

  /** Runs [action] (which dispatches key events); true when a key event was left for the client to handle. */
  open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    action()
    return false
  }
}
