// Stand-in for the host platform: a project's lifetime, which ends when the project is disposed.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val lifetimeKey = Key.create<LifetimeDefinition>("project.lifetime")

val Project.lifetime: Lifetime
  get() = synchronized(this) {
    getUserData(lifetimeKey) ?: LifetimeDefinition().also { putUserData(lifetimeKey, it); Disposer.register(this) { it.terminate() } }
  }
