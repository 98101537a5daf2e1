// Stand-in for the host platform: a project's status bar widgets. Updating a widget asks its
// factory again whether the widget is available; the answer is kept per factory id.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class StatusBarWidgetsManager(private val project: Project) {
  val available = ConcurrentHashMap<String, Boolean>()

  fun updateWidget(factoryClass: Class<out StatusBarWidgetFactory>) {
    val factory = StatusBarWidgetFactory.EP_NAME.findExtension(factoryClass) ?: return
    available[factory.getId()] = factory.isAvailable(project)
  }
}
