// Stand-in for the host platform: UI settings (scale, density, font), the look-and-feel manager
// and UI themes, kept as plain state.
package com.intellij.ide.ui

import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo

/**
 * UI settings, the look-and-feel manager and themes are plain singletons here, and loadFromJson
 * keeps its JSON unparsed and ignores the icon mapper, unlike the platform.
 */
enum class UIDensity { DEFAULT, COMPACT }

class UISettings {
  var ideScale = 1f
  var presentationModeIdeScale = 0f
  var uiDensity = UIDensity.DEFAULT
  var fontFace: String? = null
  var fontSize2D = 13f
  var overrideLafFonts: Boolean
    get() = NotRoamableUiSettings.getInstance().overrideLafFonts
    set(value) { NotRoamableUiSettings.getInstance().overrideLafFonts = value }

  companion object {
    private val instance = UISettings()
    @JvmStatic fun getInstance() = instance
  }
}

class NotRoamableUiSettings {
  var overrideLafFonts = false

  companion object {
    private val instance = NotRoamableUiSettings()
    @JvmStatic fun getInstance() = instance
  }
}

abstract class LafManager {
  abstract val currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo?
  abstract fun setCurrentLookAndFeel(laf: UIThemeLookAndFeelInfo)
  abstract fun updateUI()
  abstract fun applyDensity()
  abstract fun setRememberSchemeForLaf(remember: Boolean)

  companion object {
    private val instance = LafManagerImpl()
    @JvmStatic fun getInstance(): LafManager = instance
  }
}

/** A theme read from its JSON. */
class UITheme(val name: String, val json: String, val classLoader: ClassLoader) {
  companion object {
    @JvmStatic fun loadFromJson(json: String, name: String, classLoader: ClassLoader, iconMapper: ((String) -> String)?) = UITheme(name, json, classLoader)
  }
}
