// Stand-in for the host platform: what a debug process allows in the frames view.
package com.intellij.xdebugger.impl.ui

import com.intellij.xdebugger.XDebugProcess

fun XDebugProcess.allowFramesViewCustomization(): Boolean = framesViewCustomizationAllowed

fun XDebugProcess.getDefaultFramesViewKey(): String? = defaultFramesViewKey
