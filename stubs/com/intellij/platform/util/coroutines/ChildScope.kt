// Stand-in for the host platform: child coroutine scopes, cancelled with their parent.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * A Job inside context is accepted here and overridden by the new Job, unlike the platform's
 * childScope, which rejects it.
 */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
  val parent = coroutineContext[Job]
  return CoroutineScope(coroutineContext + context + CoroutineName(name) + if (supervisor) SupervisorJob(parent) else Job(parent))
}
