// Stand-in for the host platform: the base of a client's debugger host, with a lifetime that ends
// when the service is disposed.
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.openapi.Disposable
import com.jetbrains.codeWithMe.model.DebuggerModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class CommonDebuggerHost : Disposable {
  val serviceLifetime = LifetimeDefinition()

  abstract val debuggerModel: DebuggerModel

  override fun dispose() = serviceLifetime.terminate()
}
