// Stand-in for the protocol models: an icon sent to the client (the same model as BeIcon).
package com.jetbrains.rd.ui.icons

typealias IconModel = com.jetbrains.ide.model.uiautomation.BeIcon
