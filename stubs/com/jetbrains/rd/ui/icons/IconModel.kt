// Stand-in for the protocol models: an icon sent to the client (the same model as the UI
// controls' icons; see Icons.kt for the conversion).
package com.jetbrains.rd.ui.icons

typealias IconModel = com.jetbrains.ide.model.uiautomation.BeIcon
