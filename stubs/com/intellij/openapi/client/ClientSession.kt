// Stand-in for the host platform: client sessions (one app session per connected client, one
// project session per client and open project) and their registry. Each session is a component
// manager for the per-client services the descriptor declares for its kind of client.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.ComponentLevel
import com.intellij.ide.plugins.ServiceDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType { LOCAL, CONTROLLER, GUEST, FRONTEND }

enum class ClientKind {
  LOCAL, CONTROLLER, GUEST, OWNER, REMOTE, FRONTEND, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    LOCAL -> type == ClientType.LOCAL
    CONTROLLER -> type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    OWNER -> type == ClientType.LOCAL || type == ClientType.CONTROLLER
    REMOTE -> type != ClientType.LOCAL
    FRONTEND -> type == ClientType.FRONTEND
    ALL -> true
  }

  companion object {
    fun fromAttribute(value: String): ClientKind = valueOf(value.uppercase())
  }
}

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String
  val isLocal: Boolean get() = type == ClientType.LOCAL
  val isRemote: Boolean get() = !isLocal
  val isController: Boolean get() = type == ClientType.CONTROLLER
  val isOwner: Boolean get() = isLocal || isController
}

interface ClientAppSession : ClientSession {
  fun getProjectSession(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, clientId)
  val projectSessions: List<ClientProjectSession> get() = ClientSessionsManager.getProjectSessions(ClientKind.ALL).filter { it.appSession == this }
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

abstract class ClientSessionImpl(override val clientId: ClientId, override val type: ClientType, level: ComponentLevel) :
  ComponentManagerImpl(level), ClientSession {
  override val name: String get() = clientId.value

  override fun accepts(descriptor: ServiceDescriptor): Boolean =
    descriptor.level == level && descriptor.client != null && ClientKind.fromAttribute(descriptor.client).matches(type)

  override fun toString() = "${javaClass.simpleName}($clientId, $type)"
}

open class ClientAppSessionImpl(clientId: ClientId, type: ClientType) : ClientSessionImpl(clientId, type, ComponentLevel.APP), ClientAppSession {
  override fun injectables(): List<Any> = listOf(this, ApplicationManager.getApplication())
}

open class ClientProjectSessionImpl(clientId: ClientId, type: ClientType, override val project: Project, override val appSession: ClientAppSession) :
  ClientSessionImpl(clientId, type, ComponentLevel.PROJECT), ClientProjectSession {
  constructor(project: Project, appSession: ClientAppSession) : this(appSession.clientId, appSession.type, project, appSession)

  override fun injectables(): List<Any> = listOf(this, appSession, project, ApplicationManager.getApplication())
}

/** The host's registry of client sessions. */
object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()
  private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun registerAppSession(session: ClientAppSession) = appSessions.add(session)
  fun registerProjectSession(session: ClientProjectSession) = projectSessions.add(session)
  fun unregister(session: ClientSession) { appSessions.remove(session); projectSessions.remove(session) }

  @JvmStatic fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }
  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { kind.matches(it.type) }
  @JvmStatic fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
    projectSessions.firstOrNull { it.project == project && it.clientId == clientId }
  @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    projectSessions.filter { it.project == project && kind.matches(it.type) }
  @JvmStatic fun getProjectSessions(kind: ClientKind): List<ClientProjectSession> = projectSessions.filter { kind.matches(it.type) }
}

object ClientSessionsUtil {
  @JvmStatic fun getCurrentSessionOrNull(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, ClientId.current)
  @JvmStatic fun getCurrentSession(project: Project): ClientProjectSession =
    getCurrentSessionOrNull(project) ?: throw IllegalStateException("No session for ${ClientId.current} in $project")
  @JvmStatic fun getCurrentSession(application: com.intellij.openapi.application.Application): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.current) ?: throw IllegalStateException("No session for ${ClientId.current}")
}

val Project.currentSession: ClientProjectSession get() = ClientSessionsUtil.getCurrentSession(this)

val com.intellij.openapi.application.Application.currentSession: ClientAppSession
  get() = ClientSessionsManager.getAppSession(ClientId.current) ?: throw IllegalStateException("No session for ${ClientId.current}")

fun Project.session(clientId: ClientId): ClientProjectSession =
  ClientSessionsManager.getProjectSession(this, clientId) ?: throw IllegalStateException("No session for $clientId in $this")
