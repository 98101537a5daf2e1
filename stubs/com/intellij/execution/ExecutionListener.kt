// Stand-in for the host platform: hears processes of executions start or fail to start.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
  fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}
  fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}
