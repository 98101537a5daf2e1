// Stand-in for the host platform: the message bus. syncPublisher calls, in order, the
// listeners the descriptor declares for the topic (created once per bus) and the subscribers of
// live connections.
package com.intellij.util.messages

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  annotation class AppLevel
  annotation class ProjectLevel

  override fun toString() = displayName

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

interface SimpleMessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
}

interface MessageBusConnection : SimpleMessageBusConnection {
  fun disconnect() = dispose()
}

class MessageBus(private val owner: ComponentManagerImpl) {
  private class Subscription(val topic: Topic<*>, val handler: Any)
  private val subscriptions = CopyOnWriteArrayList<Subscription>()
  private val declared = HashMap<Topic<*>, List<Any>>()

  fun connect(): MessageBusConnection = object : MessageBusConnection {
    private val mine = ArrayList<Subscription>()
    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val s = Subscription(topic, handler)
      synchronized(mine) { mine.add(s) }
      subscriptions.add(s)
    }
    override fun dispose() { synchronized(mine) { subscriptions.removeAll(mine.toSet()); mine.clear() } }
  }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  fun connect(scope: CoroutineScope): SimpleMessageBusConnection = connect().also { connection ->
    scope.coroutineContext[Job]?.invokeOnCompletion { connection.dispose() }
  }

  private fun declaredListeners(topic: Topic<*>): List<Any> = synchronized(declared) {
    declared.getOrPut(topic) {
      PluginManagerCore.listeners
        .filter { it.level == owner.level && it.topicClass == topic.listenerClass.name }
        .map { owner.instantiate(owner.loadClass(it.listenerClass)) }
    }
  }

  /**
   * A new proxy is built on every call, while the platform bus caches one publisher per topic, so
   * two calls for the same topic give proxies that are not equal here.
   */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          else -> "syncPublisher($topic)"
        }
      }
      // Only this bus's own declared listeners and subscribers are called, while the platform bus
      // by default also passes a topic published on the application bus on to the project buses.
      val handlers = declaredListeners(topic) + subscriptions.filter { it.topic == topic }.map { it.handler }
      for (handler in handlers) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    } as L
}
