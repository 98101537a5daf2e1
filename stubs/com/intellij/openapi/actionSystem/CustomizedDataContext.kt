// Stand-in for the host platform: a data context of a parent's data with the values a provider
// puts in a sink taken first.
package com.intellij.openapi.actionSystem

object CustomizedDataContext {
  @JvmStatic fun withSnapshot(parent: DataContext, provider: (DataSink) -> Unit): DataContext {
    val map = DataMap().also(provider)
    return object : DataContext {
      override fun <T> getData(key: DataKey<T>): T? = map.getData(key) ?: parent.getData(key)
    }
  }
}
