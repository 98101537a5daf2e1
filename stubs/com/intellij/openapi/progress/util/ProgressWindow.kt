// Stand-in for the host platform: a modal progress window with its title.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

open class ProgressWindow(var title: String?) : ProgressIndicator {
  override var text: String? = null
}
