// Stand-in for the host platform: the application. invokeLater runs on the AWT event dispatch
// thread; exit is recorded instead of ending the process; per-client services are answered
// from the current client's app session.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.ComponentLevel
import com.intellij.ide.plugins.ServiceDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface Application : ComponentManager {
  fun invokeLater(runnable: Runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState)
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean)
  fun invokeAndWait(runnable: Runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState)
  fun executeOnPooledThread(runnable: Runnable): Future<*>
  val isDispatchThread: Boolean
  val isInternal: Boolean
  val isUnitTestMode: Boolean
  val isHeadlessEnvironment: Boolean
  fun <T> runReadAction(computation: () -> T): T
  fun <T> runWriteAction(computation: () -> T): T
  fun runReadAction(runnable: Runnable)
  fun runWriteAction(runnable: Runnable)
  fun exit()
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
  fun restart()
}

class ApplicationImpl : ComponentManagerImpl(ComponentLevel.APP), com.intellij.openapi.application.ex.ApplicationEx {
  /** Each exit request as (force, exitConfirmed, restart), in order. */
  val exitRequests = ArrayList<Triple<Boolean, Boolean, Boolean>>()
  override var isInternal = false
  override val isUnitTestMode = false
  override val isHeadlessEnvironment = true
  private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  override fun injectables(): List<Any> = listOf(this)

  override fun accepts(descriptor: ServiceDescriptor) = descriptor.level == ComponentLevel.APP && descriptor.client == null

  override fun <T : Any> delegateService(serviceClass: Class<T>, descriptor: ServiceDescriptor): T? =
    if (descriptor.level == ComponentLevel.APP) ClientSessionsManager.getAppSession(ClientId.current)?.getService(serviceClass) else null

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(ClientId.captureClientId(runnable))
  /**
   * The modality state is dropped here, whereas the platform queues the runnable for that
   * modality.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
  override fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean) = invokeLater { if (!expired()) runnable.run() }
  override fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(ClientId.captureClientId(runnable))
  override fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(ClientId.captureClientId(runnable))
  override val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  /**
   * Read and write actions just call the computation on the current thread with no lock, unlike
   * the platform.
   */
  override fun <T> runReadAction(computation: () -> T): T = computation()
  override fun <T> runWriteAction(computation: () -> T): T = computation()
  override fun runReadAction(runnable: Runnable) = runnable.run()
  override fun runWriteAction(runnable: Runnable) = runnable.run()
  override fun exit() = exit(false, false, false)
  /**
   * No exit happens here: the request is only appended to exitRequests, where the platform would
   * shut down.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) { synchronized(exitRequests) { exitRequests.add(Triple(force, exitConfirmed, restart)) } }
  override fun restart() = exit(false, true, true)
  override val isRestartCapable: Boolean get() = com.intellij.util.Restarter.isSupported()
  override fun restart(exitConfirmed: Boolean) = exit(false, exitConfirmed, true)
  override fun toString() = "Application"

  companion object {
    /** Starts the host: the application with the local client's app session. */
    fun start(): ApplicationImpl {
      val app = ApplicationImpl()
      ApplicationManager.setApplication(app)
      val local = com.intellij.openapi.client.ClientAppSessionImpl(ClientId.localId, com.intellij.openapi.client.ClientType.LOCAL)
      com.intellij.openapi.util.Disposer.register(app, local)
      ClientSessionsManager.registerAppSession(local)
      // The host's own extensions: a plain text editor for every file and a status bar widget.
      com.intellij.openapi.fileEditor.FileEditorProvider.EP_FILE_EDITOR_PROVIDER.point.registerExtension(com.intellij.openapi.fileEditor.TextEditorProvider(), app)
      com.intellij.openapi.wm.StatusBarWidgetFactory.EP_NAME.point.registerExtension(com.intellij.openapi.wm.SelectedFileWidgetFactory(), app)
      app.preloadServices()
      return app
    }
  }
}

object ApplicationManager {
  private var application: Application? = null

  /**
   * This throws before setApplication is called, whereas the platform's getter returns null.
   */
  @JvmStatic fun getApplication(): Application = application ?: throw IllegalStateException("The application is not started")

  @JvmStatic fun setApplication(app: Application?) { application = app }
}

val application: Application get() = ApplicationManager.getApplication()

fun runInEdt(runnable: () -> Unit) {
  val app = ApplicationManager.getApplication()
  if (app.isDispatchThread) runnable() else app.invokeLater(runnable)
}

fun <T> runReadAction(computation: () -> T): T = ApplicationManager.getApplication().runReadAction(computation)

fun <T> runWriteAction(computation: () -> T): T = ApplicationManager.getApplication().runWriteAction(computation)

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun defaultModalityState() = NON_MODAL
    @JvmStatic fun any() = ANY
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmField val ANY = ModalityState("ANY")
  }
}
