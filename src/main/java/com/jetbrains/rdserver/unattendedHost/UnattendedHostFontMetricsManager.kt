package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.colors.FontPreferences
import com.jetbrains.codeWithMe.model.RemoteControlFontPreferences
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap

/** Keeps each controller's remote control session, whose client measures the fonts of projected UI, while it lives. */
object UnattendedHostFontMetricsManager {
  val sessions = ConcurrentHashMap<ClientId, RemoteControlSession>()

  fun initialize(lifetime: Lifetime, session: ClientAppSession, remoteControl: RemoteControlSession) {
    if (lifetime.onTerminationIfAlive { sessions.remove(session.clientId) }) sessions[session.clientId] = remoteControl
  }
}

/** The font families installed on the host. */
internal fun getAvailableFontsSet(): Set<String> = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()

/** The controller's font preferences without the families the host does not have. */
internal fun RemoteControlFontPreferences.fromModelFilteringOutUnsupported(): FontPreferences {
  val available = getAvailableFontsSet()
  return FontPreferences(families.filter { it in available }, size)
}
