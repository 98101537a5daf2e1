// Stand-in for the host platform: the test runner's events, published on the project's message
// bus under TEST_STATUS, and an adapter that ignores them all.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic

/**
 * Every method here has an empty default body, so an implementer may override any subset; in the
 * platform many of these are abstract, and SMTRunnerEventsAdapter is the class that supplies empty
 * bodies for all.
 */
interface SMTRunnerEventsListener {
  fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
  fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
  fun onTestsCountInSuite(count: Int) {}
  fun onTestStarted(test: SMTestProxy) {}
  fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  fun onTestFinished(test: SMTestProxy) {}
  fun onTestFinished(test: SMTestProxy, nodeId: String?) {}
  fun onTestFailed(test: SMTestProxy) {}
  fun onTestFailed(test: SMTestProxy, nodeId: String?) {}
  fun onTestIgnored(test: SMTestProxy) {}
  fun onTestIgnored(test: SMTestProxy, nodeId: String?) {}
  fun onSuiteFinished(suite: SMTestProxy) {}
  fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {}
  fun onSuiteStarted(suite: SMTestProxy) {}
  fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  fun onUncapturedOutput(text: String, key: Key<*>) {}
  fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {}
  fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {}
  fun onError(localizedMessage: String, stackTrace: String?, isCritical: Boolean) {}
  fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) {}
  fun onCustomProgressTestStarted() {}
  fun onCustomProgressTestFailed() {}
  fun onCustomProgressTestFinished() {}
  fun onSuiteTreeNodeAdded(testProxy: SMTestProxy) {}
  fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {}
  fun onSuiteTreeStarted(suite: SMTestProxy) {}
  fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {}
  fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {}
  fun onBuildTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy) {}
  fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) {}

  companion object {
    @JvmField val TEST_STATUS: Topic<SMTRunnerEventsListener> = Topic("test status", SMTRunnerEventsListener::class.java)
  }
}

open class SMTRunnerEventsAdapter : SMTRunnerEventsListener
