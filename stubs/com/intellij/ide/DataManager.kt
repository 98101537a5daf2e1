// Stand-in for the host platform: the data manager. A component's data context asks the data
// providers registered for it and its ancestors, going from a window to its foster parent.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Window
import java.util.WeakHashMap

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

class DataManager {
  fun getDataContext(component: Component?): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? =
      generateSequence(component) { if (it is Window) UIUtil.getFosterParent(it) ?: it.parent else it.parent }
        .firstNotNullOfOrNull { synchronized(providers) { providers[it] }?.getData(key.name) } as T?
  }

  companion object {
    private val instance = DataManager()
    private val providers = WeakHashMap<Component, DataProvider>()

    @JvmStatic fun getInstance(): DataManager = instance
    @JvmStatic fun registerDataProvider(component: Component, provider: DataProvider) { synchronized(providers) { providers[component] = provider } }
    @JvmStatic fun removeDataProvider(component: Component) { synchronized(providers) { providers.remove(component) } }
  }
}
