// Stand-in for the host platform: what a status bar widget's presentation is shown for.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface WidgetPresentationDataContext {
  fun getProject(): Project
}
