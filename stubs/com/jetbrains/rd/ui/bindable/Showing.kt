// Stand-in for the protocol library: whether a component is showing, as a reactive value.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISource
import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

fun Component.showingProperty(): IPropertyView<Boolean> = object : IPropertyView<Boolean> {
  override val value: Boolean get() = isShowing
  override val change = object : ISource<Boolean> {
    override fun advise(lifetime: Lifetime, handler: (Boolean) -> Unit) {
      val listener = HierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) handler(isShowing) }
      lifetime.bracketIfAlive({ addHierarchyListener(listener) }, { removeHierarchyListener(listener) })
    }
  }

  override fun advise(lifetime: Lifetime, handler: (Boolean) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }
}
