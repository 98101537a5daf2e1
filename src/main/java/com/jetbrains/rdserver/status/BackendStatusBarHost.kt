package com.jetbrains.rdserver.status

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.TextWidgetPresentation
import com.intellij.openapi.wm.WidgetPresentationFactory
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The status bar of a remote client in a project. The host's widgets that build their presentation
 * from a context get the client's context, and the text each shows reaches the client's status bar
 * model under the widget's id, until the session ends.
 */
class BackendStatusBarHost(session: ClientProjectSession, scope: CoroutineScope) {
  init {
    val context = ClientWidgetPresentationDataContext(session, scope)
    val widgetTexts = session.protocolModel.statusBarModel.widgetTexts
    for (factory in StatusBarWidgetFactory.EP_NAME.extensionList) {
      if (factory !is WidgetPresentationFactory || !factory.isAvailable(session.project)) continue
      val presentation = factory.createPresentation(context, scope) as? TextWidgetPresentation ?: continue
      scope.launch {
        presentation.text().collect { text -> if (text == null) widgetTexts.remove(factory.getId()) else widgetTexts[factory.getId()] = text }
      }
    }
  }
}
