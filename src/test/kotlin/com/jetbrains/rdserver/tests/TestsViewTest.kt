/*
 * Drives the SM test runner event topic with proxies under one root whose id is 7, and checks what
 * the backend exchanges with the session's tests run content model. Events published on the
 * project bus become model events tagged with the root's execution id and are collected in events.
 * In the other direction, model navigate and select signals and backend action data snapshots
 * resolve an execution id plus a location URL back to a proxy. Each test first flushes the EDT so
 * work queued during construction has run before events are published. The last test covers the
 * notification filter and the timestamp provider for test selections.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.Location
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.execution.testframework.TestsUIUtil
import com.intellij.execution.testframework.sm.runner.DiffProvider
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataMap
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.Disposer
import com.intellij.pom.Navigatable
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.ui.BackendNotificationFilter
import java.awt.EventQueue
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TestsViewTest {
  private val booted = bootHost()
  private val project = booted.project
  private val session = ClientSessionsManager.getProjectSession(project, booted.session.clientId)!!
  private val model = session.getProtocolModel().getTestsRunContentModel()
  /**
   * Every model test event is appended here with an eternal lifetime, so collection spans the
   * whole test instance.
   */
  private val events = ArrayList<TestEvent>().also { list -> model.testEvent.advise(Lifetime.Eternal) { list.add(it) } }
  private val publisher = project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS)
  private val console = SMTRunnerConsoleView(SMTRunnerConsoleProperties(project, "JUnit"), object : ConsoleView {
    override val component = JPanel()
  })
  /**
   * The root id 7 is the execution id that every expected event carries and that lookups must
   * match. The console is set on the properties before the root is built from them.
   */
  private val root = SMTestProxy.SMRootTestProxy(7, console.properties.also { it.console = console })

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  /**
   * Waits until everything already queued on the EDT has run, by posting an empty task and
   * blocking on it.
   */
  private fun flush() = EventQueue.invokeAndWait {}

  /**
   * Builds a test proxy and attaches it under parent, which defaults to root. Passing null leaves
   * the proxy without a root.
   */
  private fun proxy(name: String, url: String?, parent: SMTestProxy? = root) = SMTestProxy(name, false, url).also { parent?.addChild(it) }

  @Test
  fun `test runner events reach the client tagged with the execution id and its requests reach the proxies`() {
    flush()
    val test = proxy("t1", "java:test://A/t1")
    var navigated: Boolean? = null
    test.location = Location(object : Navigatable { override fun navigate(requestFocus: Boolean) { navigated = requestFocus } })
    test.diffViewerProvider = DiffProvider("1", "2")
    test.errorMessage = "boom"
    test.magnitudeInfo = TestStateInfo.Magnitude.FAILED_INDEX
    // Output already held by the proxy becomes the ignore message, as the expected TestIgnore
    // shows.
    test.output.append("skipped")
    publisher.onTestingStarted(root)
    publisher.onRootPresentationAdded(root, "All", null, "java:suite://A")
    publisher.onTestStarted(test, "1", "0")
    publisher.onTestFailed(test, "1")
    publisher.onTestIgnored(test, "1")
    publisher.onTestOutput(test, TestOutputEvent("1", "out", ProcessOutputTypes.STDOUT))
    publisher.onTestOutput(test, TestOutputEvent("1", "err", ProcessOutputTypes.STDERR))
    publisher.onUncapturedOutput(test, "raw", ProcessOutputTypes.STDERR)
    publisher.onTestingFinished(root)
    flush()
    // In the expected events, the location URL in TestStarted is percent-encoded and the diff
    // provider's two values appear in TestFailure. TestOutput carries true for STDOUT and false
    // for STDERR, and uncaptured stderr maps to CONSOLE_ERROR_OUTPUT.
    assertEquals(listOf(
      ReporterAttached(7), Started("[root]", 7), RootPresentation("All", null, "java:suite://A", 7),
      TestStarted("java%3Atest%3A%2F%2FA%2Ft1", "0", "t1", "1", 7),
      TestFailure("boom", null, false, "1", "2", "t1", "1", 7),
      TestIgnore("skipped", null, "t1", "1", 7),
      TestOutput("out", true, "t1", "1", 7), TestOutput("err", false, "t1", "1", 7),
      Uncapture(OutputMessage("raw", ConsoleViewContentTypeModel("CONSOLE_ERROR_OUTPUT")), 7), Finished("[root]", 7),
    ), events)

    model.navigate.fire(TestNavigation(7, "java:test://A/t1", true))
    // Execution id 8 is unknown, so this navigation with requestFocus false is dropped and
    // navigated stays true.
    model.navigate.fire(TestNavigation(8, "java:test://A/t1", false))
    assertEquals(true, navigated)
    model.select.fire(TestSelectionModel(7, "java:test://A/t1"))
    // Selecting by execution id and URL makes the console's printer show that proxy.
    assertSame(test, console.printer!!.selectedTest)

    val data = DataMap()
    data[CommonDataKeys.PROJECT] = project
    data[BackendDataKeys.TEST_SELECTION] = TestSelection(7, "java:test://A/t1")
    // Providers run under the session's client id, as a backend action would, and they fill the
    // same map they read the selection from.
    ClientId.withClientId(session.clientId) { BackendActionDataProvider.EP.extensionList.forEach { it.dataSnapshot(data, data) } }
    assertSame(test, data[AbstractTestProxy.DATA_KEY])
    assertSame(test.location, data[Location.DATA_KEY])
    navigated = null
    // The navigatable array wraps the proxy's location, so navigating it reaches the same
    // Navigatable, now with false.
    data[CommonDataKeys.NAVIGATABLE_ARRAY]!!.single().navigate(false)
    assertEquals(false, navigated)
  }

  @Test
  fun `unknown executions and locations give a backend action nothing`() {
    flush()
    publisher.onTestStarted(proxy("t2", "java:test://A/t2"))
    flush()
    // The three selections are a wrong execution id, an unknown URL and a null URL. Each must
    // leave the proxy key unset.
    for (selection in listOf(TestSelection(8, "java:test://A/t2"), TestSelection(7, "java:test://A/none"), TestSelection(7, null))) {
      val data = DataMap()
      data[CommonDataKeys.PROJECT] = project
      data[BackendDataKeys.TEST_SELECTION] = selection
      ClientId.withClientId(session.clientId) { BackendActionDataProvider.EP.extensionList.forEach { it.dataSnapshot(data, data) } }
      assertNull(data[AbstractTestProxy.DATA_KEY], "$selection")
    }
  }

  @Test
  fun `events of proxies without a root are skipped and disposing the first registered proxy drops the execution`() {
    flush()
    val first = proxy("s", "java:suite://B")
    val second = proxy("t3", "java:test://B/t3", first)
    // A proxy with no parent has no root, so its start event is skipped and only s and t3 arrive.
    publisher.onTestStarted(proxy("lost", "java:test://C", null))
    publisher.onSuiteStarted(first)
    publisher.onTestStarted(second)
    flush()
    assertEquals(listOf("s", "t3"), events.map { (it as? SuiteStarted)?.name ?: (it as TestStarted).name })
    val host = ClientId.withClientId(session.clientId) { BackendTestsContentHost.getInstance(project) }
    // A null URL resolves to the root itself.
    assertSame(root, host.getProxy(7, null))
    // Disposing the first proxy registered for execution 7 drops that execution, so even its
    // still-attached child t3 can no longer be found.
    Disposer.dispose(first)
    assertNull(host.getProxy(7, "java:test://B/t3"))
  }

  @Test
  fun `test runner notifications are blocked and a test selection model gives a tests view timestamp`() {
    val filter = BackendNotificationFilter.EP.extensionList.single()
    // Notifications from the test runner group are blocked even with no project, while other
    // groups are not.
    assertTrue(filter.blockNotification(Notification(TestsUIUtil.getNotificationGroup().displayId, "t", "c"), booted.session, null))
    assertTrue(!filter.blockNotification(Notification("Other", "t", "c"), booted.session, project))
    val provider = BackendActionTimestampProvider.EP.extensionList.single()
    val set = provider.createSet(ActionTimestampSetModel(listOf(TestSelectionModel(7, "java:test://A/t1"))))
    assertEquals(listOf(TestsViewTimestamp(7, "java:test://A/t1")), set.timestamps.toList())
    assertEquals(0, provider.createSet(ActionTimestampSetModel(emptyList())).timestamps.size)
    // An empty selection model and a data map without a selection both give an empty timestamp
    // set.
    assertEquals(0, provider.createSet(DataMap()).timestamps.size)
  }
}
