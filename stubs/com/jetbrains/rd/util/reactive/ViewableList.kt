// Stand-in for the host's protocol library: a list whose changes (add, remove, set) are told to
// advisors; a new advisor hears every element as added.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class ViewableList<T : Any> : AbstractMutableList<T>() {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }

  private val list = ArrayList<T>()
  val change = Signal<Event<T>>()

  override val size: Int get() = list.size
  override fun get(index: Int): T = list[index]

  override fun add(index: Int, element: T) {
    list.add(index, element)
    change.fire(Event.Add(index, element))
  }

  override fun removeAt(index: Int): T = list.removeAt(index).also { change.fire(Event.Remove(index, it)) }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    list.toList().forEachIndexed { index, value -> handler(Event.Add(index, value)) }
  }
}
