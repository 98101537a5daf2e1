// Stand-in for the host platform: the look-and-feel manager's state (updating the UI tells the
// look-and-feel topic), the looks and feels of UI themes and the list of themes that providers
// registered.
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UITheme
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.Font
import java.util.concurrent.CopyOnWriteArrayList

interface UIThemeLookAndFeelInfo {
  val id: String
  val providerClassLoader: ClassLoader
  fun installEditorScheme(previousSchemeForLaf: EditorColorsScheme?)
}

open class UIThemeLookAndFeelInfoImpl(val theme: UITheme) : UIThemeLookAndFeelInfo {
  override val id: String get() = theme.name
  override val providerClassLoader: ClassLoader get() = theme.classLoader
  override fun installEditorScheme(previousSchemeForLaf: EditorColorsScheme?) {}
}

class LafManagerImpl : LafManager() {
  /** The host's own look until another is set. */
  override var currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo? = UIThemeLookAndFeelInfoImpl(UITheme("Light", "{}", LafManagerImpl::class.java.classLoader))
  var defaultFont: Font? = Font(Font.DIALOG, Font.PLAIN, 13)

  override fun setCurrentLookAndFeel(laf: UIThemeLookAndFeelInfo) {
    currentUIThemeLookAndFeel = laf
    laf.installEditorScheme(EditorColorsManager.getInstance().globalScheme)
  }
  override fun updateUI() = ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(this)
  override fun applyDensity() {}
  override fun setRememberSchemeForLaf(remember: Boolean) {}
}

class UiThemeProviderListManager {
  val themes = CopyOnWriteArrayList<UIThemeLookAndFeelInfo>()

  fun findThemeById(id: String): UIThemeLookAndFeelInfo? = themes.firstOrNull { it.id == id }

  companion object {
    private val instance = UiThemeProviderListManager()
    @JvmStatic fun getInstance() = instance
  }
}
