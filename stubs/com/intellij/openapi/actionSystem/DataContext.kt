// Stand-in for the host platform: data keys, data contexts, snapshots and sinks through which
// actions get their data. A sink holds the values put into it, lazy ones computed on first read.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

class DataKey<T> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }

  fun `is`(dataId: String): Boolean = name == dataId
}

interface DataContext {
  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = object : DataContext { override fun <T> getData(key: DataKey<T>): T? = null }
  }

  fun <T> getData(key: DataKey<T>): T?
}

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}

interface DataSink {
  operator fun <T> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
}

/** A sink that is also a snapshot: what is put in can be read back. */
class DataMap : DataSink, DataSnapshot, DataContext {
  private val values = HashMap<String, () -> Any?>()

  override fun <T> set(key: DataKey<T>, data: T?) { if (data != null) values[key.name] = { data } }
  override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { values[key.name] = data }
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: DataKey<T>): T? = values[key.name]?.invoke() as T?
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key.name]?.invoke() as T?
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val NAVIGATABLE_ARRAY: DataKey<Array<Navigatable>> = DataKey.create("NavigatableArray")
}
