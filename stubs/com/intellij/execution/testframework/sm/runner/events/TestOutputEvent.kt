// Stand-in for the host platform: a test's output as reported by the test runner.
package com.intellij.execution.testframework.sm.runner.events

import com.intellij.openapi.util.Key

class TestOutputEvent(val id: String?, val text: String, val outputType: Key<*>)
