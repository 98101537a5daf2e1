// Stand-in for the host platform: the product's name and version.
package com.intellij.openapi.application

class ApplicationInfo {
  var fullApplicationName = "Host"
  var fullVersion = "1.0"

  companion object {
    private val instance = ApplicationInfo()
    @JvmStatic fun getInstance() = instance
  }
}
