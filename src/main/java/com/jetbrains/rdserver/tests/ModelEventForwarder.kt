/*
 * Forwards test runner callbacks for one session to a TestsRunContentModel as protocol events.
 * Each callback queues its work through doLaterWithClientId, so events are fired later on the
 * application's event queue, in the order the callbacks queued them. Inside the queued work the
 * execution id comes from the proxy's root, and a proxy with no root gets no event. Tree-node,
 * suite-start, test-start and root-presentation handlers also register the proxy with the host
 * under that execution id.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.intellij.remoteDev.tests.sm.SMTestFrameworkProtocolUtil
import com.jetbrains.codeWithMe.model.BuildTreeEnded
import com.jetbrains.codeWithMe.model.ConsoleViewContentTypeModel
import com.jetbrains.codeWithMe.model.Finished
import com.jetbrains.codeWithMe.model.OutputMessage
import com.jetbrains.codeWithMe.model.ReporterAttached
import com.jetbrains.codeWithMe.model.RootPresentation
import com.jetbrains.codeWithMe.model.Started
import com.jetbrains.codeWithMe.model.SuiteFinished
import com.jetbrains.codeWithMe.model.SuiteStarted
import com.jetbrains.codeWithMe.model.SuiteTreeEnded
import com.jetbrains.codeWithMe.model.SuiteTreeNodeAdded
import com.jetbrains.codeWithMe.model.SuiteTreeStarted
import com.jetbrains.codeWithMe.model.TestFailure
import com.jetbrains.codeWithMe.model.TestFinished
import com.jetbrains.codeWithMe.model.TestIgnore
import com.jetbrains.codeWithMe.model.TestOutput
import com.jetbrains.codeWithMe.model.TestStarted
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.codeWithMe.model.Uncapture

class ModelEventForwarder(
    private val host: BackendTestsContentHost,
    private val model: TestsRunContentModel,
) : SMTRunnerEventsAdapter() {

  /**
   * The action is queued under the session's client id and runs under it as well. Proxy fields are
   * read when the queued action runs, not when the callback arrives.
   */
  private fun doLaterWithClientId(action: () -> Unit) {
    ClientId.withClientId(host.session.clientId) {
      ApplicationManager.getApplication().invokeLater { action() }
    }
  }

  /**
   * The suppression covers the deprecated encodeLocationUrl; the encoded url goes into every
   * tree-start, node-added, suite-start and test-start event.
   */
  @Suppress("DEPRECATION")
  private fun encodeProtocolLocationUrl(suite: SMTestProxy): String = SMTestFrameworkProtocolUtil.encodeLocationUrl(suite.locationUrl)

  override fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {
    // A null suite is dropped before anything is queued, so no event is sent for it.
    if (suite == null) return

    doLaterWithClientId {
      // The private executionId extension returns null for a proxy without a root, and the event
      // is then skipped.
      val executionId = suite.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        SuiteTreeStarted(
          encodeProtocolLocationUrl(suite),
          parentNodeId,
          suite.name,
          nodeId,
          executionId,
          )
      )
    }
  }

  override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {
    if (testProxy == null) return

    doLaterWithClientId {
      val executionId = testProxy.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        SuiteTreeNodeAdded(
          isSuite,
          encodeProtocolLocationUrl(testProxy),
          parentNodeId,
          testProxy.name,
          nodeId,
          executionId
        )
      )

      // Registration follows the event inside the same queued action, so a skipped event also
      // means no registration.
      host.registerProxy(testProxy, executionId)
    }
  }

  override fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {
    doLaterWithClientId {
      // On a root proxy, executionId resolves to the root's own member property rather than the
      // nullable extension below, so root handlers have no early return.
      val executionId = rootProxy.executionId
      model.testEvent.fire(SuiteTreeEnded(suiteName, executionId))
    }
  }

  override fun onBuildTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      val executionId = rootProxy.executionId
      model.testEvent.fire(BuildTreeEnded(executionId))
    }
  }

  override fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) {
    doLaterWithClientId {
      val executionId = testsRoot.executionId
      // The root is registered before its event is fired, the opposite order from the suite and
      // test handlers.
      host.registerProxy(testsRoot, executionId)
      model.testEvent.fire(RootPresentation(rootName, comment, rootLocation, executionId))
    }
  }

  override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      val executionId = testsRoot.executionId
      // ReporterAttached is always fired immediately before Started, within one queued action.
      model.testEvent.fire(ReporterAttached(executionId))

      model.testEvent.fire(Started(testsRoot.name, executionId))
    }
  }

  override fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {
    doLaterWithClientId {
      val executionId = suite.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        SuiteStarted(
          encodeProtocolLocationUrl(suite),
          parentNodeId,
          suite.name,
          nodeId,
          executionId
        )
        )
      host.registerProxy(suite, executionId)
    }
  }

  /**
   * Each overload without node ids delegates with null node and parent ids, as do the test-start,
   * finish, failure, ignore and suite-finish overloads below.
   */
  override fun onSuiteStarted(suite: SMTestProxy) = onSuiteStarted(suite, null, null)

  override fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {
    doLaterWithClientId {
      val executionId = test.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        TestStarted(
          encodeProtocolLocationUrl(test),
          parentNodeId,
          test.name,
          nodeId,
          executionId
        )
      )
      host.registerProxy(test, executionId)
    }
  }

  override fun onTestStarted(test: SMTestProxy) = onTestStarted(test, null, null)

  override fun onTestFinished(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      val executionId = test.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        TestFinished(
          test.duration ?: 0,
          test.name,
          nodeId,
          executionId
        )
      )
    }
  }

  override fun onTestFinished(test: SMTestProxy) = onTestFinished(test, null)

  override fun onTestFailed(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      val executionId = test.executionId ?: return@doLaterWithClientId
      // A null error message becomes an empty string, and the error flag is true only for
      // ERROR_INDEX magnitude. Both diff sides are null when the proxy has no diff viewer
      // provider.
      model.testEvent.fire(
        TestFailure(
          test.errorMessage ?: "",
          test.stacktrace,
          test.magnitudeInfo == TestStateInfo.Magnitude.ERROR_INDEX,
          test.diffViewerProvider?.left,
          test.diffViewerProvider?.right,
          test.name,
          nodeId,
          executionId
        )
      )
    }
  }

  override fun onTestFailed(test: SMTestProxy) = onTestFailed(test, null)

  override fun onTestIgnored(test: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      val executionId = test.executionId ?: return@doLaterWithClientId
      val sb = StringBuilder()
      // Whatever the proxy prints into sb is sent as the ignore message text.
      test.printOn(StringBuilderPrinter(sb))
      model.testEvent.fire(
        TestIgnore(
          sb.toString(),
          test.stacktrace,
          test.name,
          nodeId,
          executionId,
        )
      )
    }
  }

  override fun onTestIgnored(test: SMTestProxy) = onTestIgnored(test, null)

  override fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {
    doLaterWithClientId {
      val executionId = suite.executionId ?: return@doLaterWithClientId
      model.testEvent.fire(
        SuiteFinished(
          suite.name,
          nodeId,
          executionId
        )
      )
    }
  }

  override fun onSuiteFinished(suite: SMTestProxy) = onSuiteFinished(suite, null)

  override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
    doLaterWithClientId {
      val executionId = testsRoot.executionId
      model.testEvent.fire(Finished(testsRoot.name, executionId))
    }
  }

  override fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {
    doLaterWithClientId {
      val executionId = proxy.executionId ?: return@doLaterWithClientId

      model.testEvent.fire(
        TestOutput(
          event.text,
          event.outputType == ProcessOutputTypes.STDOUT,
          proxy.name,
          event.id,
          executionId
        )
      )
    }
  }

  override fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {
    doLaterWithClientId {
      // Computed before the executionId check. A content type whose attributes key is null is sent
      // with a null name.
      val contentType = ConsoleViewContentType.getConsoleViewType(type).attributesKey.let { ConsoleViewContentTypeModel(it?.externalName) }
      val executionId = proxy.executionId ?: return@doLaterWithClientId

      model.testEvent.fire(Uncapture(OutputMessage(text, contentType), executionId))
    }
  }

  /**
   * Every non-root handler calls this and skips its event on null. For a proxy with no enclosing
   * root, the proxy is logged as an error and null is returned.
   */
  private val SMTestProxy.executionId: Long?
    get() {
      val enclosingRootTest = root
      if (enclosingRootTest == null) {
        BackendTestsContentHost.LOG.error(this.toString()) // logged only; the event for this proxy is skipped
        return null
      }
      return enclosingRootTest.executionId
    }
}
