// The start: a short host that loads the plug-in's descriptor, opens a project and connects one
// remote client as the controller, then prints what was loaded and connected. It runs as a
// remote-dev host and, as the host's runtime does, projects each host window that is shown.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ComponentEvent
import kotlin.system.exitProcess

class Booted(val application: ApplicationImpl, val project: Project, val session: RemoteAppSessionImpl, val sessionLifetime: LifetimeDefinition)

private var started: ApplicationImpl? = null

/** Starts the host once with the plug-in's descriptor, opens a project on [projectDir] and connects a controller. */
fun boot(projectDir: String): Booted {
  val application = synchronized(Booted::class.java) {
    started ?: ApplicationImpl.start().also {
      AppMode.remoteDevHost = true
      PluginManagerCore.loadDescriptor(Booted::class.java.classLoader.getResource("META-INF/plugin.xml")!!)
      it.preloadServices()
      // A window is shown anew after a dispose without opening again, so each show of a window is seen.
      Toolkit.getDefaultToolkit().addAWTEventListener({ event -> if (event.id == ComponentEvent.COMPONENT_SHOWN) (event.source as? Window)?.let(::projectWindow) }, AWTEvent.COMPONENT_EVENT_MASK)
      started = it
    }
  }
  val project = ProjectManager.getInstance().loadAndOpenProject(projectDir)
  val lifetime = LifetimeDefinition()
  val session = connectClient(project, "controller-${System.nanoTime()}", ClientType.CONTROLLER, lifetime)
  return Booted(application, project, session, lifetime)
}

/** As the host's runtime: a window that is shown and has no adapter yet is projected to the controller (a projected panel's own window has one). */
private fun projectWindow(window: Window) {
  val service = LuxHostService.getInstance()
  if (service.getAdapterByWindow(window) == null) service.bindIfPossible(LuxWindowAdapter.create(window))
}

/** Connects a remote client: its app session and project session, their preloaded services, then the session listener topic. */
fun connectClient(project: Project, id: String, type: ClientType, lifetime: LifetimeDefinition): RemoteAppSessionImpl {
  val appSession = RemoteAppSessionImpl(ClientId(id), type, IProtocol(id), lifetime)
  val projectSession = ClientProjectSessionImpl(project, appSession)
  ClientSessionsManager.registerAppSession(appSession)
  ClientSessionsManager.registerProjectSession(projectSession)
  lifetime.onTermination {
    ClientSessionsManager.unregister(projectSession)
    ClientSessionsManager.unregister(appSession)
    Disposer.dispose(projectSession)
    Disposer.dispose(appSession)
  }
  EventQueue.invokeAndWait {
    ClientId.withClientId(appSession.clientId) {
      appSession.preloadServices()
      projectSession.preloadServices()
      val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(RemoteClientSessionListener.TOPIC)
      publisher.appSessionInitialized(lifetime, appSession)
      publisher.projectSessionInitialized(lifetime, projectSession)
    }
  }
  return appSession
}

fun main(args: Array<String>) {
  val booted = boot(args.firstOrNull() ?: ".")
  for (s in PluginManagerCore.services) println("service: ${s.serviceImplementation}${s.client?.let { " (per $it client)" } ?: ""}")
  for (e in PluginManagerCore.extensions) println("extension: ${e.extensionPoint} -> ${e.implementation ?: e.attributes}")
  for (l in PluginManagerCore.listeners) println("listener: ${l.listenerClass} on ${l.topicClass}")
  println("mode: ${if (AppMode.isRemoteDevHost()) "remote-dev host" else "local"}")
  println("project: ${booted.project.name} at ${booted.project.basePath}")
  println("connected: ${booted.session} to ${booted.session.protocol}")
  booted.sessionLifetime.terminate()
  exitProcess(0)
}
