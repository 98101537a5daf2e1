// Stand-in for the host platform: the states of a test proxy.
package com.intellij.execution.testframework.sm.runner.states

object TestStateInfo {
  enum class Magnitude { NOT_RUN_INDEX, PASSED_INDEX, FAILED_INDEX, ERROR_INDEX, IGNORED_INDEX }
}
