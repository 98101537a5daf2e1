// Stand-in for the host platform: something that can be run, with its name and icon.
package com.intellij.execution.configurations

import javax.swing.Icon

interface RunProfile {
  val name: String
  val icon: Icon? get() = null
}
