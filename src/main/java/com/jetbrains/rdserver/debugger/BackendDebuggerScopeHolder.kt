package com.jetbrains.rdserver.debugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/**
 * The application's scope for the debugger's background work, such as converting values to
 * models. It ends with the application.
 */
@Service
class BackendDebuggerScopeHolder(private val scope: CoroutineScope) {
  companion object {
    val coroutineScope: CoroutineScope
      get() = service<BackendDebuggerScopeHolder>().scope
  }
}
