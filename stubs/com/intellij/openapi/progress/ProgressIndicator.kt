// Stand-in for the host platform: a progress indicator with its text.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
}
