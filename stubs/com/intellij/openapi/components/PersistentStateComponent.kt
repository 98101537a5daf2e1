// Stand-in for the host platform: components whose state the host's settings store keeps, with
// their storage annotations, and BaseState, whose properties hold their values in the state.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

abstract class BaseState {
  protected fun <K : Any, V : Any> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = object : ReadWriteProperty<BaseState, MutableMap<K, V>> {
    private var value: MutableMap<K, V> = LinkedHashMap()
    override fun getValue(thisRef: BaseState, property: KProperty<*>) = value
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: MutableMap<K, V>) { this.value = value }
  }
}
