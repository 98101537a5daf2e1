// Stand-in for the host platform: component managers (application, project, client sessions)
// that create services from the descriptor on first request, injecting what their constructors
// take (project, session, application, a CoroutineScope ended with the manager).
package com.intellij.openapi.components

import com.intellij.ide.plugins.ComponentLevel
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.ServiceDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

interface ComponentManager : Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T?
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
  val messageBus: MessageBus
  val isDisposed: Boolean
}

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

abstract class ComponentManagerImpl(val level: ComponentLevel) : ComponentManager {
  internal val services = ConcurrentHashMap<Class<*>, Any>()
  /**
   * Every service of this manager gets this one shared scope, whereas the platform gives each
   * service its own child scope; cancelling it here ends the work of all of them together.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  @Volatile private var disposed = false

  override val messageBus: MessageBus by lazy { MessageBus(this) }
  override val isDisposed: Boolean get() = disposed

  /** Objects that service constructors may take, besides a CoroutineScope. */
  protected abstract fun injectables(): List<Any>

  /** Whether a service of this descriptor lives in this manager. */
  protected open fun accepts(descriptor: ServiceDescriptor): Boolean = descriptor.level == level && descriptor.client == null

  /**
   * Gives null here, so a per-client service asked of a manager that does not accept it is not
   * found; the platform's application and project instead answer it from the current client
   * session.
   */
  protected open fun <T : Any> delegateService(serviceClass: Class<T>, descriptor: ServiceDescriptor): T? = null

  fun loadClass(name: String): Class<*> = Class.forName(name, true, ComponentManagerImpl::class.java.classLoader)

  /** Creates [cls] through the first constructor whose parameters can all be supplied. */
  fun <T> instantiate(cls: Class<T>): T {
    val candidates = injectables()
    for (constructor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val args = constructor.parameterTypes.map { type ->
        if (type == CoroutineScope::class.java) scope else candidates.firstOrNull { type.isInstance(it) } ?: return@map null
      }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      return constructor.newInstance(*args.toTypedArray()) as T
    }
    throw IllegalStateException("No constructor of $cls can be called")
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val descriptor = PluginManagerCore.services.filter { it.serviceInterface == serviceClass.name }.let { all -> all.firstOrNull(::accepts) ?: all.firstOrNull() }
    if (descriptor != null && !accepts(descriptor)) return delegateService(serviceClass, descriptor)
    val implementation = when {
      descriptor != null -> loadClass(descriptor.serviceImplementation)
      isLightService(serviceClass) -> serviceClass
      else -> return null
    }
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      check(!disposed) { "$this is disposed" }
      val instance = instantiate(implementation)
      services[serviceClass] = instance!!
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  private fun isLightService(cls: Class<*>): Boolean {
    val annotation = cls.getAnnotation(Service::class.java) ?: return false
    val levels = annotation.value.toList().ifEmpty { listOf(Service.Level.APP) }
    return levels.any { it.name == level.name }
  }

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)

  /** Creates the services that this manager's descriptor entries mark as preloaded. */
  fun preloadServices() {
    for (descriptor in PluginManagerCore.services.filter { it.preload && accepts(it) }) getService(loadClass(descriptor.serviceInterface))
  }

  override fun dispose() {
    disposed = true
    scope.cancel()
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: serviceNotFoundError(this, T::class.java)

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().serviceOrNull()

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Nothing =
  throw IllegalStateException("Cannot find service ${serviceClass.name} in $componentManager")
