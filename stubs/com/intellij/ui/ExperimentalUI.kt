// Stand-in for the host platform: the new-UI flag, and the holder of the licensing facade
// (the licence data the IDE shows; it grants nothing by itself).
package com.intellij.ui

object ExperimentalUI {
  @Volatile private var newUI = false

  @JvmStatic fun isNewUI(): Boolean = newUI
  @JvmStatic fun setNewUI(value: Boolean) { newUI = value }
}

class LicensingFacade {
  var licensedTo: String? = null

  companion object {
    @Volatile private var instance: LicensingFacade? = null
    @JvmStatic fun getInstance(): LicensingFacade? = instance
    @JvmStatic fun setInstance(facade: LicensingFacade?) { instance = facade }
  }
}
