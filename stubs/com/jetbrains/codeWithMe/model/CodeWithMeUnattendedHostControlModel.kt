// Stand-in for the protocol models: the unattended host's control model with the controller's
// remote control session (theme, colour scheme, keymap, modality, built-in server, guests, URLs),
// and the synced settings model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.CopyOnWriteArrayList

data class RdColor(val argb: Int)
data class RdTextAttributes(val foreground: RdColor?, val background: RdColor?, val fontType: Int)
data class RemoteControlColor(val key: String, val name: String?, val color: RdColor?)
data class RemoteControlFontPreferences(val families: List<String>, val size: Float)
data class RemoteControlFontsRelatedOptions(val fontPreferences: RemoteControlFontPreferences, val consoleFontPreferences: RemoteControlFontPreferences)

class RemoteControlEditorColorScheme(
  val baseName: String,
  val isDark: Boolean,
  val textAttributesPairs: List<Pair<String, RdTextAttributes>>,
  val colors: List<RemoteControlColor>,
  val fontsRelatedOptions: RemoteControlFontsRelatedOptions,
)

abstract class RemoteControlThemeInfo(val uiFontName: String?, val uiFontSize: Float?, val editorColorScheme: RemoteControlEditorColorScheme?)

class RemoteControlUiTheme(val themeId: String, val themeJson: String, uiFontName: String?, uiFontSize: Float?, editorColorScheme: RemoteControlEditorColorScheme?) :
  RemoteControlThemeInfo(uiFontName, uiFontSize, editorColorScheme)

data class RemoteControlKeymap(val name: String, val xmlText: String, val parentKeymap: RemoteControlKeymap?)
class RemoteControlProjectInfo(val projectId: String, val name: String, val basePath: String)
data class RemoteControlUserId(val clientIdValue: String)
data class RemoteControlKickUser(val userId: RemoteControlUserId)
data class RemoteControlGuestJoinRequest(val userName: String, val clientIdValue: String, val pin: String)
data class OpenUrlParameters(val projectId: String?, val url: String)
data class RemoteRegisterData(val json: String)
data class BuiltInServerState(val builtInServerPort: Int, val bindOnlyToPrivateAddress: Boolean, val isPortForwardingEnabled: Boolean)

enum class GuestTerminationReason { KICKED_BY_HOST, HOST_CLOSED }
enum class UnattendedHostTerminationReason { EXIT, RESTART }

class HostBuiltInServer {
  val getHostBuiltInServerState = RdCall<Unit, BuiltInServerState>()
  val setHostPort = Signal<Int>()
}

class RemoteControlSession {
  /**
   * A plain list here, unlike the rd collection that a protocol model holds: adding or removing
   * projects raises no change event and reaches no client.
   */
  val openProjects = CopyOnWriteArrayList<RemoteControlProjectInfo>()
  /** The controller's answer to a guest asking to join one of its projects. */
  val acceptGuest = RdCall<RemoteControlGuestJoinRequest, Boolean>()
  val kickUser = Signal<RemoteControlKickUser>()
  val macClient = OptProperty<Boolean>()
  val setCompactMode = Signal<Boolean>()
  val setHostTheme = Signal<RemoteControlThemeInfo>()
  val setHostEditorColorScheme = Signal<RemoteControlEditorColorScheme>()
  val setHostKeymap = Signal<RemoteControlKeymap>()
  val forcePushModality = Signal<Unit>()
  val forcePopModality = Signal<Unit>()
  val hostBuiltInServer = OptProperty<HostBuiltInServer>()
  val openUrl = Signal<OpenUrlParameters>()
  val register = Signal<RemoteRegisterData>()
}

class CodeWithMeUnattendedHostControlModel {
  val backendShouldShutdown = Signal<Unit>()
  val backendShouldRestart = Signal<Unit>()
  val licensingFacadeJson = Signal<String>()
  val session = OptProperty<RemoteControlSession>()
  /** The host tells its clients it is about to close. */
  val hostClosing = Signal<UnattendedHostTerminationReason>()
}

class SyncedSettingsModel {
  val isNewUiEnabledOnBackend = Property(false)
  val ideScaleOnBackend = OptProperty<Float>()
}

/**
 * Gives the same model for every later call on this protocol. Unlike the rd framework, the model
 * is not bound to the protocol, so firing its signals or setting its properties reaches only local
 * listeners and no client.
 */
fun IProtocol.getCodeWithMeUnattendedHostControlModel() = getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class) { CodeWithMeUnattendedHostControlModel() }

/**
 * As above, it is cached per protocol but never bound to it.
 */
fun IProtocol.getSyncedSettingsModel() = getOrCreateExtension(SyncedSettingsModel::class) { SyncedSettingsModel() }
