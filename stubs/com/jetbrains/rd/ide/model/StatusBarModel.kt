// Stand-in for the protocol models: a client's status bar in a project, the text of each widget
// under the widget's id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

class StatusBarModel {
  val widgetTexts = ViewableMap<String, String>()
}

val ProjectModel.statusBarModel: StatusBarModel get() = getOrCreateExtension(StatusBarModel::class) { StatusBarModel() }
