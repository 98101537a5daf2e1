// Stand-in for the host platform: status bar widgets, their presentations (classic and
// flow-based) and the factories that say where a widget is available.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface StatusBarWidget {
  fun ID(): String
  fun getPresentation(): WidgetPresentation? = null

  interface WidgetPresentation {
    fun getTooltipText(): String? = null
    fun getClickConsumer(): Consumer<MouseEvent>? = null
  }

  interface IconPresentation : WidgetPresentation {
    fun getIcon(): Icon?
  }
}

interface StatusBarWidgetFactory {
  fun getId(): String
  fun getDisplayName(): String
  fun isAvailable(project: Project): Boolean = true
  fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
  fun isEnabledByDefault(): Boolean = true
  fun isConfigurable(): Boolean = true
  fun createWidget(project: Project): StatusBarWidget = throw UnsupportedOperationException("${getId()} gives a presentation")

  companion object {
    @JvmField val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory")
  }
}

interface WidgetPresentation {
  suspend fun getTooltipText(): String? = null
  fun getClickConsumer(): ((MouseEvent) -> Unit)? = null
}

interface IconWidgetPresentation : WidgetPresentation {
  fun icon(): Flow<Icon?>
}

class WidgetPresentationDataContext(val project: Project, val statusBar: StatusBar?)

interface WidgetPresentationFactory {
  fun createPresentation(context: WidgetPresentationDataContext, scope: CoroutineScope): WidgetPresentation
}
