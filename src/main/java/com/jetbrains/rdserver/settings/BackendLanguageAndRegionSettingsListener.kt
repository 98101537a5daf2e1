package com.jetbrains.rdserver.settings

import com.jetbrains.rd.ide.model.SettingsModel
import java.util.Locale

/** Keeps the client told of the host's language and region. */
class BackendLanguageAndRegionSettingsListener {
  object Utils {
    /** Sends the host's current language and region (none when the locale has no country). */
    fun sendInitialLanguageAndRegion(settingsModel: SettingsModel) {
      val locale = Locale.getDefault()
      settingsModel.language.set(locale.language)
      settingsModel.region.set(locale.country.ifEmpty { null })
    }
  }
}
