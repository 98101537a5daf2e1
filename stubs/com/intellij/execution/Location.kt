// Stand-in for the host platform: a place in the code that a test or run element points at.
package com.intellij.execution

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.pom.Navigatable

open class Location(val navigatable: Navigatable?) {
  companion object {
    @JvmField val DATA_KEY: DataKey<Location> = DataKey.create("Location")
  }
}
