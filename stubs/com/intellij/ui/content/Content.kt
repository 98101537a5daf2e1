// Stand-in for the host platform: tool window contents and their managers. A manager keeps its
// contents in order and tells its listeners of each one added or removed.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

interface Content : UserDataHolder, Disposable {
  val component: JComponent
  var displayName: String
  var icon: Icon?
  val actions: com.intellij.openapi.actionSystem.ActionGroup? get() = null
  val isCloseable: Boolean get() = true
}

open class ContentImpl(override val component: JComponent, override var displayName: String) : UserDataHolderBase(), Content {
  override var icon: Icon? = null
  /**
   * Disposing does nothing in this stub, whereas the platform's ContentImpl also releases what it
   * holds, such as its component.
   */
  override fun dispose() {}
  override fun toString() = "Content($displayName)"
  override var actions: com.intellij.openapi.actionSystem.ActionGroup? = null
  override var isCloseable = true
}

class ContentManagerEvent(val source: Any, val content: Content, val index: Int)

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
}

open class ContentManager : Disposable {
  private val contentList = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  val contents: Array<Content> get() = contentList.toTypedArray()

  fun addContent(content: Content) {
    contentList.add(content)
    val event = ContentManagerEvent(this, content, contentList.indexOf(content))
    listeners.forEach { it.contentAdded(event) }
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = contentList.indexOf(content)
    if (index < 0) return false
    contentList.remove(content)
    val event = ContentManagerEvent(this, content, index)
    listeners.forEach { it.contentRemoved(event) }
    if (dispose) Disposer.dispose(content)
    return true
  }

  fun addContentManagerListener(listener: ContentManagerListener) { listeners.add(listener) }

  fun addContentManagerListener(listener: ContentManagerListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun dispose() { contentList.clear(); listeners.clear() }
}
