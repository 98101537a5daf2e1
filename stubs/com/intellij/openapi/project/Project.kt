// Stand-in for the host platform: projects and the project manager. Opening a project creates
// the local client's project session and one for each connected client and loads its saved
// component states; closing one saves them, publishes the project manager topic and disposes it.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.configurationStore.ProjectStateStore
import com.intellij.ide.plugins.ComponentLevel
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.Topic
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager, UserDataHolder {
  val name: String
  val basePath: String?
  val isDefault: Boolean
  val locationHash: String

  /** The per-client services of this project in the sessions of clients of [kind]. */
  fun <T : Any> getServices(serviceClass: Class<T>, kind: ClientKind): List<T> =
    ClientSessionsManager.getProjectSessions(this, kind).mapNotNull { it.getService(serviceClass) }
  val isInitialized: Boolean get() = this in ProjectManager.getInstance().openProjects
}

class ProjectImpl(val path: Path) : ComponentManagerImpl(ComponentLevel.PROJECT), Project {
  private val userData = UserDataHolderBase()
  override val name: String = path.fileName?.toString() ?: path.toString()
  override val basePath: String = path.toString()
  override val isDefault = false
  override val locationHash: String = name + Integer.toHexString(basePath.hashCode())

  override fun injectables(): List<Any> = listOf(this, ApplicationManager.getApplication())
  override fun <T> getUserData(key: Key<T>): T? = userData.getUserData(key)
  override fun <T> putUserData(key: Key<T>, value: T?) = userData.putUserData(key, value)
  override fun toString() = "Project($name)"

  /** Per-client project services are answered from the current client's project session. */
  override fun <T : Any> delegateService(serviceClass: Class<T>, descriptor: com.intellij.ide.plugins.ServiceDescriptor): T? =
    if (descriptor.level == ComponentLevel.PROJECT) ClientSessionsManager.getProjectSession(this, ClientId.current)?.getService(serviceClass) else null
}

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}
  fun projectClosing(project: Project) {}
  fun projectClosed(project: Project) {}
  fun projectClosingBeforeSave(project: Project) {}
}

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  /** Opens a project on [path] with a project session for every connected client. */
  fun loadAndOpenProject(path: String): Project {
    val project = ProjectImpl(Path.of(path).toAbsolutePath().normalize())
    Disposer.register(ApplicationManager.getApplication(), project)
    projects.add(project)
    project.preloadServices()
    ProjectStateStore.load(project)
    for (appSession in ClientSessionsManager.getAppSessions(ClientKind.ALL)) {
      val session = ClientProjectSessionImpl(project, appSession)
      Disposer.register(project, session)
      ClientSessionsManager.registerProjectSession(session)
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
    return project
  }

  /**
   * Always returns true here because nothing can veto the close, while the platform returns false
   * when closing is cancelled.
   */
  fun closeAndDispose(project: Project): Boolean {
    val bus = ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC)
    bus.projectClosingBeforeSave(project)
    ProjectStateStore.save(project as ProjectImpl)
    bus.projectClosing(project)
    projects.remove(project)
    ClientSessionsManager.getProjectSessions(project, ClientKind.ALL).forEach { ClientSessionsManager.unregister(it) }
    Disposer.dispose(project)
    bus.projectClosed(project)
    return true
  }

  companion object {
    @JvmField val TOPIC = Topic("ProjectManager", ProjectManagerListener::class.java)

    private val instance = ProjectManager()

    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
