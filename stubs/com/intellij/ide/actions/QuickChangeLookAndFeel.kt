// Stand-in for the host platform: switches the look and feel and updates the UI.
package com.intellij.ide.actions

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo

object QuickChangeLookAndFeel {
  @JvmStatic fun switchLafAndUpdateUI(manager: LafManager, laf: UIThemeLookAndFeelInfo, async: Boolean, force: Boolean, lockEditorScheme: Boolean) {
    manager.setCurrentLookAndFeel(laf)
    manager.updateUI()
  }
}
