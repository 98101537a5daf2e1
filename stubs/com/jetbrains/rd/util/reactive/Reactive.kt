// Stand-in for the host's protocol library: reactive values. A Property calls a new advisor at
// once with its value; an OptProperty only once it has been set; a Signal only on later fires.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) {
    for (l in listeners) l(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) { this.value = value }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  @Volatile private var current: T = initial

  override var value: T
    get() = current
    set(v) {
      if (v == current) return
      current = v
      change.fire(v)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(current)
  }
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(value: T)
}

open class OptProperty<T : Any>() : IOptProperty<T> {
  constructor(initial: T) : this() { set(initial) }

  override val change = Signal<T>()
  @Volatile private var current: T? = null

  override val valueOrNull: T? get() = current
  val value: T get() = current ?: throw IllegalStateException("OptProperty has no value")

  override fun set(value: T) {
    if (value == current) return
    current = value
    change.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    current?.let(handler)
  }
}

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val nested = lifetime.createNested()
  advise(nested) {
    if (nested.isAlive) {
      nested.terminate()
      handler(it)
    }
  }
}

fun <T> ISource<T>.adviseEternal(handler: (T) -> Unit) = advise(Lifetime.Eternal, handler)

/** Calls [handler] with a lifetime that lasts while the value is true. */
fun ISource<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  val lifetimes = SequentialLifetimes(lifetime)
  advise(lifetime) { if (it) handler(lifetimes.next()) else lifetimes.terminateCurrent() }
}

/** Calls [handler] with each value and a lifetime that lasts until the next value. */
fun <T> ISource<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  val lifetimes = SequentialLifetimes(lifetime)
  advise(lifetime) { handler(lifetimes.next(), it) }
}

fun <T : Any> ISource<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  val lifetimes = SequentialLifetimes(lifetime)
  advise(lifetime) { if (it != null) handler(lifetimes.next(), it) else lifetimes.terminateCurrent() }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, transform: (T) -> R) =
  advise(lifetime) { target.set(transform(it)) }

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

/** A map whose changes (add, update, remove) are told to advisors; a new advisor hears every entry as added. */
open class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : MutableMap<K, V> by map {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
    val newValueOpt: V? get() = when (this) { is Add -> newValue; is Update -> newValue; is Remove -> null }
  }

  val change = Signal<Event<K, V>>()

  override fun put(key: K, value: V): V? {
    val old = synchronized(map) { map.put(key, value) }
    if (old == null) change.fire(Event.Add(key, value)) else if (old != value) change.fire(Event.Update(key, old, value))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun remove(key: K): V? {
    val old = synchronized(map) { map.remove(key) }
    if (old != null) change.fire(Event.Remove(key, old))
    return old
  }

  override fun clear() = map.keys.toList().forEach { remove(it) }

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    for ((k, v) in synchronized(map) { map.entries.map { it.key to it.value } }) handler(Event.Add(k, v))
  }

  /** Calls [handler] for each entry with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { event ->
      lifetimes.remove(event.key)?.terminate()
      val value = event.newValueOpt ?: return@advise
      val entryLifetime = lifetime.createNested()
      lifetimes[event.key] = entryLifetime
      handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(event.key, value))
    }
  }

  /** Calls [handler] for each entry's key and value with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { entryLifetime, entry: Map.Entry<K, V> -> handler(entryLifetime, entry.key, entry.value) }
}
