// Stand-in for the host platform: the settings store of the application, one per application.
package com.intellij.openapi.components.impl.stores

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.configurationStore.IComponentStore
import com.intellij.openapi.application.Application
import java.util.WeakHashMap

private val stores = WeakHashMap<Application, IComponentStore>()

val Application.stateStore: IComponentStore get() = synchronized(stores) { stores.getOrPut(this) { ComponentStoreImpl() } }
