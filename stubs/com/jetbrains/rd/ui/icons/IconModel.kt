// Stand-in for the protocol models: an icon sent to the client, by its size.
package com.jetbrains.rd.ui.icons

import javax.swing.Icon

data class IconModel(val width: Int, val height: Int)

fun Icon.toModel(): IconModel = IconModel(iconWidth, iconHeight)
