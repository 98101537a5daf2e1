package com.jetbrains.rdserver.execution.configurations

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties

/** Whether the test runner behind these properties reports tests by ids (only the SM runner can). */
fun TestConsoleProperties.isIdBased(): Boolean = (this as? SMTRunnerConsoleProperties)?.isIdBasedTestTree ?: false
