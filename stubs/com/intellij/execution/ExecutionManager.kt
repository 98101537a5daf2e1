// Stand-in for the host platform: the topic on which a project's executions are told.
package com.intellij.execution

import com.intellij.util.messages.Topic

object ExecutionManager {
  @JvmField val EXECUTION_TOPIC = Topic("ExecutionListener", ExecutionListener::class.java)
}
