/*
 * Listens to SM test runner events but acts only on suite tree node additions. Each added proxy is
 * registered with the host under an execution id derived from its root. The state of every other
 * runner event is left untouched here.
 */
package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.TestsRunContentModel

class TestStatusListener(
    private val host: BackendTestsContentHost,
    private val testsRunContentModel: TestsRunContentModel
) : SMTRunnerEventsListener {

    override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {
    }

    override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
    }

    override fun onTestsCountInSuite(count: Int) {
    }

    override fun onTestStarted(test: SMTestProxy) {
    }

    override fun onTestFinished(test: SMTestProxy) {
    }

    override fun onTestFailed(test: SMTestProxy) {
    }

    override fun onTestIgnored(test: SMTestProxy) {
    }

    override fun onSuiteFinished(suite: SMTestProxy) {
    }

    override fun onSuiteStarted(suite: SMTestProxy) {
    }

    override fun onUncapturedOutput(text: String, key: Key<*>) {
    }

    override fun onError(localizedMessage: String, stackTrace: String?, isCritical: Boolean) {
    }

    override fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) {
    }

    override fun onCustomProgressTestStarted() {
    }

    override fun onCustomProgressTestFailed() {
    }

    override fun onCustomProgressTestFinished() {
    }

    /**
     * Called for each node added to the tree, so every located proxy of a run gets indexed. Nodes
     * without a location URL are skipped inside registerProxy.
     */
    override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy) {
        testProxy.root.let {
            // The key is the root's id hash widened to Long. Navigate and select requests must
            // carry this same executionId for getProxy to find the proxy. Roots whose ids hash
            // equally share one map.
            host.registerProxy(testProxy, it.id.hashCode().toLong())
        }
    }

    override fun onSuiteTreeStarted(suite: SMTestProxy) {
    }
}
