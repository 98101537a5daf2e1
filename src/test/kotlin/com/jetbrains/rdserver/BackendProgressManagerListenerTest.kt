/*
 * Boots a host with a controller client and pushes progresses straight into the status bar's
 * visible-progress flow. Each test then checks what reaches the background tasks model of a client
 * project session. This covers the title, cancellability, state updates, cancelling from the
 * client and removal when the state flow ends. It also covers per-client filtering for a guest,
 * and that nothing is sent for a local session or while the rhizome.progress registry key is on.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.openapi.wm.impl.status.ProgressState
import com.intellij.openapi.wm.impl.status.VisibleProgress
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.backgroundTasksModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import example.Booted
import example.connectClient
import java.awt.EventQueue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendProgressManagerListenerTest {
  /**
   * Each test instance boots its own host, and tearDown ends that session along with every guest
   * lifetime collected in lifetimes.
   */
  private val booted: Booted = bootHost()
  private val statusBar = WindowManager.getInstance().getStatusBar(booted.project) as IdeStatusBarImpl
  private val lifetimes = ArrayList<LifetimeDefinition>()

  @AfterEach
  fun tearDown() {
    // The key is reset here too, so a test failing while it is on does not silence transfers in
    // later tests.
    Registry.get("rhizome.progress").setValue(false)
    lifetimes.forEach { it.terminate() }
    booted.sessionLifetime.terminate()
  }

  private fun projectSession(id: ClientId): ClientProjectSession = ClientSessionsManager.getProjectSession(booted.project, id)!!

  private fun tasks(id: ClientId = booted.session.clientId) = projectSession(id).protocolModel.backgroundTasksModel.tasks

  private fun show(progress: VisibleProgress, collectors: Int = 1) {
    // An emit made before the sessions subscribe could be missed, so this waits for one collector
    // per client session: 1 for the controller, 2 once a guest joins.
    waitFor { statusBar.visibleProcessFlow.subscriptionCount.value >= collectors }
    runBlocking { statusBar.visibleProcessFlow.emit(progress) }
  }

  private fun guest(): ClientId {
    val lifetime = LifetimeDefinition().also { lifetimes.add(it) }
    // The nanoTime suffix keeps the guest names distinct across calls.
    return connectClient(booted.project, "guest-${System.nanoTime()}", ClientType.GUEST, lifetime).clientId
  }

  @Test
  fun `a shown progress reaches the client with its state, can be cancelled there and goes when finished`() {
    val states = Channel<ProgressState>(Channel.UNLIMITED)
    var cancelled = false
    // The canceler only sets a flag, which lets the test see that a client-side cancel reaches the
    // host progress.
    show(VisibleProgress("Indexing", null, { cancelled = true }, states.consumeAsFlow()))

    waitFor { tasks().size == 1 }
    val task: BackgroundTaskModel = tasks().values.single()
    assertEquals("Indexing", task.title)
    assertTrue(task.cancellable)

    states.trySend(ProgressState("Scanning", "file.txt", 0.5))
    // States arrive asynchronously, so the test waits for the fraction before checking the fields
    // sent with it.
    waitFor { task.progress.value == 0.5 }
    assertEquals(false, task.isIndeterminate.value)
    assertEquals("Scanning", task.header.value)
    assertEquals("file.txt", task.description.value)

    // Setting isCancelled on the model, as the client would, has already run the canceler by the
    // next line.
    task.isCancelled.set(true)
    assertTrue(cancelled)

    // Closing the channel ends the state flow, and the task must then leave the model.
    states.close()
    waitFor { tasks().isEmpty() }
  }

  @Test
  fun `a missing or negative fraction shows an indeterminate progress at zero, and no canceler means not cancellable`() {
    // Both a null fraction and -1.0 must give an indeterminate task. Progress is first set to 0.3
    // so that the reset to 0.0 can be seen.
    for (fraction in listOf(null, -1.0)) {
      val states = Channel<ProgressState>(Channel.UNLIMITED)
      show(VisibleProgress("Task $fraction", null, null, states.consumeAsFlow()))
      waitFor { tasks().values.any { it.title == "Task $fraction" } }
      val task = tasks().values.single { it.title == "Task $fraction" }
      assertEquals(false, task.cancellable)
      task.progress.set(0.3)
      states.trySend(ProgressState("t", null, fraction))
      waitFor { task.isIndeterminate.value && task.progress.value == 0.0 }
      states.close()
      waitFor { tasks().isEmpty() }
    }
  }

  @Test
  fun `a guest skips progresses of another remote client while the controller gets them`() {
    val guest = guest()
    // The controller receives all three progresses, while the guest drops "Alien" because it
    // belongs to another client. That gives 3 and 2.
    show(VisibleProgress("Alien", ClientId("someone-else"), null, MutableSharedFlow<ProgressState>()), collectors = 2)
    show(VisibleProgress("Local", ClientId.localId, null, MutableSharedFlow<ProgressState>()), collectors = 2)
    show(VisibleProgress("Own", guest, null, MutableSharedFlow<ProgressState>()), collectors = 2)

    waitFor { tasks().size == 3 && tasks(guest).size == 2 }
    assertEquals(setOf("Local", "Own"), tasks(guest).values.map { it.title }.toSet())
  }

  @Test
  fun `nothing is transferred to a local session or while the rhizome progress key is on`() {
    val local = ClientSessionsManager.getProjectSessions(booted.project, ClientKind.LOCAL).single()
    // Announcing the local session by hand checks that the listener adds no collector for it; the
    // count asserted at the end would show one.
    EventQueue.invokeAndWait {
      ApplicationManager.getApplication().messageBus.syncPublisher(RemoteClientSessionListener.TOPIC)
        .projectSessionInitialized(LifetimeDefinition().also { lifetimes.add(it) }, local)
    }
    Registry.get("rhizome.progress").setValue(true)
    show(VisibleProgress("Hidden", null, null, Channel<ProgressState>().consumeAsFlow()))
    // The empty invokeAndWait lets queued event-thread work finish while the key is still on.
    EventQueue.invokeAndWait {}
    Registry.get("rhizome.progress").setValue(false)
    show(VisibleProgress("Shown", null, null, Channel<ProgressState>().consumeAsFlow()))

    waitFor { tasks().size == 1 }
    assertEquals("Shown", tasks().values.single().title)
    // Only the controller's session collects, so the count stays at 1.
    assertEquals(1, statusBar.visibleProcessFlow.subscriptionCount.value)
  }
}
