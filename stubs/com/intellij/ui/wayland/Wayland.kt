// Stand-in for the host platform: Wayland popup placement (the stand-in runs on no Wayland toolkit).
package com.intellij.ui.wayland

import java.awt.Window

fun Window.isUnconstrainedPopupPositioning(): Boolean = false
