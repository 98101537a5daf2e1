/*
 * Connects a remote controller client to this unattended host. When a controller app session
 * starts, MySessionListener calls createControlModelOnProtocol, which builds a
 * RemoteControlSession and attaches handlers for the controller's signals: theme, editor color
 * scheme, keymap, compact mode, Mac client flag, forced modality, licensing and built-in server
 * port. It also registers session-lifetime rollbacks, most of which are skipped when the frontend
 * shares the backend's config directory. Each open project records the session under
 * projectInfosKey, and shouldAcceptGuest reads that list to ask the first controller whether to
 * admit a guest. openUrlOnController and register fire service-wide signals that every live
 * session forwards to its own controller.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.actions.QuickChangeLookAndFeel
import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.NotRoamableUiSettings
import com.intellij.ide.ui.UIDensity
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfoImpl
import com.intellij.ide.ui.laf.UiThemeProviderListManager
import com.intellij.ide.ui.laf.darcula.DarculaLaf
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSystemInfo
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.client.session
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.ex.DefaultColorSchemesManager
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.keymap.impl.DefaultKeymap
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.options.Scheme
import com.intellij.openapi.options.SchemeManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.LicensingFacade
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.StackingPopupDispatcherImpl
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.BuiltInServerState
import com.jetbrains.codeWithMe.model.HostBuiltInServer
import com.jetbrains.codeWithMe.model.RemoteControlEditorColorScheme
import com.jetbrains.codeWithMe.model.RemoteControlGuestJoinRequest
import com.jetbrains.codeWithMe.model.RemoteControlKeymap
import com.jetbrains.codeWithMe.model.RemoteControlProjectInfo
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteControlThemeInfo
import com.jetbrains.codeWithMe.model.RemoteControlUiTheme
import com.jetbrains.codeWithMe.model.RemoteRegisterData
import com.jetbrains.codeWithMe.model.getCodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.getSyncedSettingsModel
import com.jetbrains.codeWithMe.model.OpenUrlParameters
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.util.asCompletableFuture
import com.jetbrains.rd.ide.model.getSettingsModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.codeWithMe.connection.GuestTerminationReasonsData
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toKey
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.awt.graphics.RemoteGraphicsEnvironment
import com.jetbrains.rdserver.settings.BackendLanguageAndRegionSettingsListener
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.unattendedHost.builtinServer.UnattendedHostBuiltInServerPortCustomizer
import com.jetbrains.rdserver.unattendedHost.customization.SplitModeCustomization

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import org.jetbrains.builtInWebServer.BuiltInServerOptions
import org.jetbrains.ide.BuiltInServerManager

/**
 * A single application-level instance owns the two proxy signals shared by all controller
 * sessions.
 */
@Service
class UnattendedHostRemoteControlHandler {
  /**
   * instance looks the service up again on every access instead of caching it.
   */
  companion object {
    val instance: UnattendedHostRemoteControlHandler
      get() = service<UnattendedHostRemoteControlHandler>()

    /**
     * The instance property already compiles to a JVM getInstance() method, so this function is
     * renamed to avoid the clash.
     */
    @JvmName("instanceOf") fun getInstance(): UnattendedHostRemoteControlHandler = instance

    private val logger = Logger.getInstance(UnattendedHostRemoteControlHandler::class.java)
    /**
     * Holds the per-project list of controller sessions. It is created on first use, gets entries
     * via addUnique in handleProjectAdded, and each entry is removed when its project lifetime
     * ends.
     */
    private val projectInfosKey = Key.create<MutableList<RemoteControlSession>>("cwm.remoteControlProjectInfo")
    /**
     * Marks editor color schemes built from controller data, so that termination cleanup can find
     * them by base name and remove them.
     */
    private const val TEMP_EDITOR_COLOR_SCHEME_PREFIX = "_@client_"
  }

  /**
   * Builds a control model only for controller app sessions. Sessions of ordinary guests return
   * without any wiring.
   */
  class MySessionListener : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      if (!session.isController) return
      instance.createControlModelOnProtocol(lifetime, session)
    }
  }

  /**
   * Checks run in order: no registered controller means Declined, then a disabled registry flag
   * means Declined, and otherwise the first controller answers. For example, with two controllers
   * attached to the project, only the one added first is asked.
   */
  fun shouldAcceptGuest(project: Project, data: SecureClientData): CompletableFuture<ClientAcceptState> {
    // On the first call for a project this creates and stores an empty list, so that call always
    // declines.
    val projectInfos = project.getUserData(projectInfosKey) ?: mutableListOf<RemoteControlSession>().also { project.putUserData(
      projectInfosKey, it) }

    if (projectInfos.isEmpty()) {
      logger.info("No remote controllers connected, auto-declining ${data.userName}")
      return CompletableFuture.completedFuture(ClientAcceptState.Declined)
    }
    if (!Registry.`is`("remotedev.allow.cwm.guests")) {
      logger.info("Denying guest ${data.userName} as CWM guests are not allowed in RD")
      return CompletableFuture.completedFuture(ClientAcceptState.Declined)
    }
    val firstControllerSession = projectInfos.first()
    logger.debug("Asking remote controller to accept guest ${data.userName}")
    // The connection manager comes from the project's current session and converts the guest's
    // fingerprint into a pin string for the request.
    val connectionManager = ConnectionManagerProvider.getConnectionManager(project.currentSession)
    val fingerprintString = connectionManager.getPinString(data.clientFingerprint)
    // The join request carries the user name, the client id value and the pin string. The
    // controller's boolean reply becomes Accepted for true and Declined for false.
    return firstControllerSession.acceptGuest.start(RemoteControlGuestJoinRequest(data.userName, data.clientId.value, fingerprintString)).asCompletableFuture().thenApply {
      if (it) ClientAcceptState.Accepted else ClientAcceptState.Declined
    }
  }

  /**
   * Everything advised or registered here is bound to the session lifetime, so all handlers and
   * rollbacks run only while this controller stays connected.
   */
  fun createControlModelOnProtocol(lifetime: Lifetime, session: ClientAppSession) {
    val protocol = session.getProtocol()

    val controlModel = protocol.getCodeWithMeUnattendedHostControlModel()

    // The control model may be pumped under any modality, so controller messages are still handled
    // while a host modal dialog is open.
    PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, controlModel)

    controlModel.backendShouldShutdown.advise(lifetime) {
      // Exit is deferred with invokeLater. The shutdown and restart handlers differ only in the
      // last argument, restart, which is false here and true below.
      application.invokeLater { application.exit(true, true, false) }
    }
    controlModel.backendShouldRestart.advise(lifetime) {
      application.invokeLater { application.exit(true, true, true) }
    }

    val syncedSettingsModel = protocol.getSyncedSettingsModel()
    // The host's current new-UI state is published first. Values later sent from the frontend
    // switch the host through the handler below.
    syncedSettingsModel.isNewUiEnabledOnBackend.set(ExperimentalUI.isNewUI())

    logger.info("New ui set from host: ${ExperimentalUI.isNewUI()}")

    syncedSettingsModel.isNewUiEnabledOnBackend.advise(lifetime) { isNewUi ->
      ExperimentalUI.setNewUI(isNewUi)
    }

    val uiSettings = UISettings.getInstance()
    // Both scales are captured before the controller can change anything. Only ideScale is written
    // by the handler, but both are restored at termination.
    val initialScale = uiSettings.ideScale
    val initialPMScale = uiSettings.presentationModeIdeScale
    syncedSettingsModel.ideScaleOnBackend.advise(lifetime) { scale ->
      uiSettings.ideScale = scale
    }

    // Sends the host's language and region over the settings model as soon as the session is set
    // up.
    BackendLanguageAndRegionSettingsListener.Utils.sendInitialLanguageAndRegion(protocol.getSettingsModel())

    // When the frontend shares the backend's config directory, the controller's settings are meant
    // to persist. The rollbacks in this method are skipped in that case, except for the editor color
    // scheme: temporary schemes are still removed, and the scheme named in originalSchemeName is
    // selected if it exists.
    if (!backendAndFrontendUseSameConfigDirectory) {
      lifetime.onTermination {
        uiSettings.ideScale = initialScale
        uiSettings.presentationModeIdeScale = initialPMScale
      }
    }

    // One RemoteControlSession is created per controller app session. It is handed to the
    // controller through controlModel.session only after all handlers below are attached.
    val remoteControl = RemoteControlSession()

    // Projects already open are registered now. Projects opened later arrive through the
    // ProjectManager.TOPIC subscription, whose connection is disposed with the session lifetime.
    for (project in ProjectManager.getInstance().openProjects) {
      if (project.isDefault) continue
      // Intersecting the lifetimes ends the project's registration when either the session or the
      // project closes.
      handleProjectAdded(lifetime.intersect(project.lifetime), project, remoteControl)
    }
    application.messageBus.connect(lifetime.createNestedDisposable()).subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
      override fun projectOpened(project: Project) {
        handleProjectAdded(lifetime.intersect(project.lifetime), project, remoteControl)
      }
    })

    // The toolkit and ClientSystemInfo both receive the flag. The UI is refreshed only when
    // ClientSystemInfo.isMac() actually flips: false to true refreshes, true to true does not.
    remoteControl.macClient.advise(lifetime) { isMac: Boolean ->
      IdeToolkit.getInstance().setMacClient(isMac)
      val oldIsMac = ClientSystemInfo.isMac()
      ClientSystemInfo.getInstance()?.setMacClient(isMac)
      if (ClientSystemInfo.isMac() != oldIsMac) {
        dontRememberSchemeForLaf {
          LafManager.getInstance().updateUI()
        }
      }
    }

    // The density is captured before any compact-mode change so that termination can restore it.
    val density = UISettings.getInstance().uiDensity
    // Compact mode is handled only when the new UI is on at session start. Otherwise the signal
    // gets no handler.
    if (ExperimentalUI.isNewUI()) {
      remoteControl.setCompactMode.advise(lifetime) { isCompact ->
        ClientId.withClientId(ClientId.localId) {
          dontRememberSchemeForLaf {
            UISettings.getInstance().uiDensity = if (isCompact) UIDensity.COMPACT else UIDensity.DEFAULT
            LafManager.getInstance().applyDensity()
          }
        }
      }
    }

    // The look and feel and the font state are snapshotted here, before any setHostTheme call, and
    // serve as the restore point at termination.
    val currentLaf = LafManager.getInstance().currentUIThemeLookAndFeel
    val currentFontState = getCurrentUISettingsFontState()
    remoteControl.setHostTheme.advise(lifetime) {
      dontRememberSchemeForLaf { setHostTheme(it) }
    }
    val schemeManager = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
    // Shared by the scheme handler and the termination code. In shared-config mode it follows each
    // incoming baseName: if the controller sends "Darcula", the temporary scheme
    // "_@client_Darcula" becomes current, and at termination the scheme named "Darcula" is
    // selected if it exists.
    val originalSchemeName = AtomicReference(schemeManager.currentSchemeName)
    remoteControl.setHostEditorColorScheme.advise(lifetime) { it ->
      ClientId.withClientId(ClientId.localId) {
        setHostEditorColorScheme(it)
      }
      if (backendAndFrontendUseSameConfigDirectory) {
        originalSchemeName.set(it.baseName)
      }
    }
    // Runs as the local client. Font, density and look and feel are restored only with separate
    // config directories, but scheme selection and temporary scheme removal always run.
    lifetime.onTermination {
      ClientId.withClientId(ClientId.localId) {
        if (!backendAndFrontendUseSameConfigDirectory) {
          applyUISettingsFontState(currentFontState)
          dontRememberSchemeForLaf {
            UISettings.getInstance().uiDensity = density
            if (currentLaf != null) {
              QuickChangeLookAndFeel.switchLafAndUpdateUI(LafManager.getInstance(), currentLaf, true, false, true)
            }
          }
        }

        // A null name skips selection, and a name with no matching scheme leaves the current
        // scheme unchanged.
        originalSchemeName.get()?.let {
          val originalScheme = schemeManager.findSchemeByName(it)
          if (originalScheme != null) {
            schemeManager.setCurrent(originalScheme)
          }
        }
        // Every scheme whose base name starts with the prefix is removed, including one that is
        // still current.
        val schemes = schemeManager.allSchemes
        schemes.forEach {
          if (Scheme.getBaseName(it.name).startsWith(TEMP_EDITOR_COLOR_SCHEME_PREFIX)) {
            logger.trace("removing ${it.name} scheme")
            schemeManager.removeScheme(it)
          }
        }
      }
    }

    val keymapManager = KeymapManagerEx.getInstanceEx()
    val currentKeymap = keymapManager.activeKeymap
    // Each call to next() ends the previous keymap's lifetime. So in separate-config mode, a
    // keymap created for one controller message is removed from the scheme manager when the next
    // message arrives.
    val keymapLifetimes = SequentialLifetimes(lifetime)
    remoteControl.setHostKeymap.advise(lifetime) { it ->
      logger.debug("Received keymaps from controller")
      // Keymaps that already exist locally are reused and are never tied to these lifetimes.
      val keymap = convertKeymapsFromProtocol(keymapLifetimes.next(), it, keymapManager)
      keymapManager.activeKeymap = keymap
    }

    // With separate config directories, the keymap active at session start is reinstated and a
    // settings save is requested.
    if (!backendAndFrontendUseSameConfigDirectory) {
      lifetime.onTermination {
        keymapManager.activeKeymap = currentKeymap
        scheduleSaveSettings()
      }
    }

    // Hands the session and its RemoteControlSession to the remote graphics environment, bound to
    // the same lifetime.
    RemoteGraphicsEnvironment.handleNewSession(lifetime, session, remoteControl)

    // Fake modal entries are kept as a stack. A pop leaves the most recently entered one, and a
    // pop with nothing pushed does nothing. Entries still pushed are left when the session ends.
    val fakeModalDialogs = mutableListOf<Any>()
    remoteControl.forcePushModality.advise(lifetime) {
      // A fresh object for each push gives every modal entry its own identity, which is needed to
      // pass to leaveModal later.
      val modalEntity = Any()
      LaterInvocator.enterModal(modalEntity)
      fakeModalDialogs.add(modalEntity)
    }
    remoteControl.forcePopModality.advise(lifetime) {
      fakeModalDialogs.removeLastOrNull()?.let { LaterInvocator.leaveModal(it) }
    }
    // asReversed leaves the innermost entry first, matching the stack order of the pops.
    lifetime.onTermination { fakeModalDialogs.asReversed().forEach { LaterInvocator.leaveModal(it) } }

    UnattendedHostFontMetricsManager.initialize(lifetime, session, remoteControl)

    // Publishes the built-in server model on the session and ties port overrides to this lifetime.
    initHostBuiltInServerManager(lifetime, session, remoteControl)

    // Each JSON payload is deserialized with Gson and replaces the facade instance. Termination
    // clears it to null.
    controlModel.licensingFacadeJson.advise(lifetime) { json ->
      LicensingFacade.setInstance(Gson().fromJson(json, LicensingFacade::class.java))
    }

    lifetime.onTermination { LicensingFacade.setInstance(null) }

    // Set after all advises are in place, so every signal the controller fires through the session
    // already has a handler.
    controlModel.session.set(remoteControl)

    PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, controlModel)

    // The signal is service-wide. Each session forwards calls to its own controller for as long as
    // its lifetime lasts, converting the project to its rd project id, or null when there is no
    // project.
    openUrlProxySignal.advise(lifetime) { openUrlParams ->
      remoteControl.openUrl.fire(OpenUrlParameters(openUrlParams.project?.rdProjectId, openUrlParams.url))
    }

    registerSignal.advise(lifetime) { data ->
      remoteControl.register.fire(data)
    }
  }

  /**
   * Turns off per-LaF scheme remembering while the action runs, and the finally block sets it back
   * to true even if the action throws.
   */
  private fun dontRememberSchemeForLaf(action: () -> Unit) {
    with(LafManager.getInstance()) {
      this.setRememberSchemeForLaf(false)
      try {
        action()
      } finally {
        this.setRememberSchemeForLaf(true)
      }
    }
  }

  /**
   * Bridges openUrlOnController to every live session. Each createControlModelOnProtocol call
   * advises it for that session's lifetime.
   */
  private val openUrlProxySignal = Signal<OpenUrlSignalParameters>()

  /**
   * Must be called on the EDT. With no controller session advised, firing the signal has no
   * effect.
   */
  fun openUrlOnController(project: Project?, url: String) {
    ThreadingAssertions.assertEventDispatchThread()
    openUrlProxySignal.fire(OpenUrlSignalParameters(project, url))
  }

  private val registerSignal = Signal<RemoteRegisterData>()

  /**
   * Must be called on the EDT. The data is passed unchanged to the register signal of each live
   * session.
   */
  fun register(data: RemoteRegisterData) {
    ThreadingAssertions.assertEventDispatchThread()
    registerSignal.fire(data)
  }

  /**
   * While a modal context or modal progress is active, no save is scheduled at all, and nothing
   * retries later.
   */
  private fun scheduleSaveSettings() {
    if (LaterInvocator.isInModalContext() || ProgressManager.getInstance().hasModalProgressIndicator()) return
    SaveAndSyncHandler.getInstance().scheduleSave(SaveAndSyncHandler.SaveTask(null, true))
  }

  /**
   * Recursive. A keymap already known locally by name is returned as is. Otherwise the parent
   * chain is converted first, falling back to the default keymap and throwing if even that is
   * missing. For example, X with parent Y, where Y exists locally: Y is reused, and X is created
   * on top of Y and added.
   */
  private fun convertKeymapsFromProtocol(lifetime: Lifetime,
                                          model: RemoteControlKeymap,
                                          manager: KeymapManagerEx): KeymapImpl {
    val thisMapInManager = manager.getKeymap(model.name)
    if (thisMapInManager != null) {
      logger.debug("Keymap ${model.name} found locally, using it")
      return thisMapInManager as KeymapImpl
    }

    val parentMap = model.parentKeymap
    // Parents created during the recursion share the same lifetime, so they are removed together
    // with the child.
    val parentMapImpl = (if (parentMap != null) convertKeymapsFromProtocol(lifetime, parentMap, manager) else null)
                        ?: (manager.getKeymap(DefaultKeymap.getInstance().defaultKeymapName) as? KeymapImpl)
                        ?: throw IllegalStateException("Can't get default keymap")
    logger.debug("Creating a new keymap for ${model.name}")
    val newMap = RemoteKeymapImpl(model.name, model.xmlText, parentMapImpl)
    // Kotlin assert runs only when JVM assertions are enabled. Otherwise a name clash is not
    // checked here.
    assert(manager.schemeManager.findSchemeByName(newMap.name) == null) { "Existing keymap for id ${model.name} would be overridden" }
    manager.schemeManager.addScheme(newMap, false)
    // Only in separate-config mode is the created keymap removed when this lifetime ends. In
    // shared mode it stays in the scheme manager.
    if (!backendAndFrontendUseSameConfigDirectory) {
      lifetime.onTermination {
        manager.schemeManager.removeScheme(newMap)
      }
    }
    return newMap
  }

  /**
   * Recomputed on every access. True when the frontend was started from the backend, which is the
   * case where the two share a config directory.
   */
  private val backendAndFrontendUseSameConfigDirectory: Boolean
    get() = SplitModeCustomization.getInstance().isFrontendStartedFromBackend()

  /**
   * A snapshot of the three font values restored at termination.
   */
  private data class UISettingsFontState(val fontFace: String?, val fontSize2D: Float, val overrideLafFonts: Boolean)

  private fun getCurrentUISettingsFontState(): UISettingsFontState {
    val uiSettings = UISettings.getInstance()
    return UISettingsFontState(uiSettings.fontFace, uiSettings.fontSize2D, uiSettings.overrideLafFonts)
  }

  /**
   * The override flag is written to NotRoamableUiSettings, while the snapshot read it from
   * UISettings.
   */
  private fun applyUISettingsFontState(fontState: UISettingsFontState) {
    val uiSettings = UISettings.getInstance()
    uiSettings.fontFace = fontState.fontFace
    uiSettings.fontSize2D = fontState.fontSize2D
    NotRoamableUiSettings.getInstance().overrideLafFonts = fontState.overrideLafFonts
  }

  /**
   * Applies the font first, then the look and feel. If uiFontName is null, neither the font nor
   * its size is changed.
   */
  private fun setHostTheme(theme: RemoteControlThemeInfo) {
    logger.debug("Setting host theme and font to $theme")

    val uiSettings = UISettings.getInstance()

    theme.uiFontName?.let { fontName ->
      val availableFonts = getAvailableFontsSet()
      // Fallback order: the requested font if installed, then the LafManagerImpl default font
      // family, then the size alone.
      if (fontName in availableFonts) {
        setCurrentFontWithSize(uiSettings, fontName, theme.uiFontSize)
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace("Font \"$fontName\" was not found among available fonts: $availableFonts")
        }
        val defaultLafFont = (LafManager.getInstance() as? LafManagerImpl)?.defaultFont?.family
        if (defaultLafFont != null) setCurrentFontWithSize(uiSettings, defaultLafFont, theme.uiFontSize)
        else {
          logger.warn("Can't find default font to set it with correct size.")
          // at least try to set the size
          setCurrentFontWithSize(uiSettings, null, theme.uiFontSize)
        }
      }
    }

    val laf = when (theme) {
      is RemoteControlUiTheme -> {
        val foundLaf = UiThemeProviderListManager.getInstance().findThemeById(theme.themeId)
        val classloader = foundLaf?.providerClassLoader
        // A theme counts as bundled when its classloader is not plugin-aware, or when it belongs
        // to a bundled plugin. A bundled theme found locally is used directly. Any other theme is
        // rebuilt from the controller's JSON, using the found theme's classloader or else
        // DarculaLaf's.
        val isBundled = classloader != null && (classloader !is PluginAwareClassLoader || classloader.pluginDescriptor.isBundled)
        if (foundLaf != null && isBundled)
          foundLaf
        else {
          val themeJson = theme.themeJson
          val uiTheme = UITheme.loadFromJson(themeJson, "Temporary host theme", foundLaf?.providerClassLoader ?: DarculaLaf::class.java.classLoader, null)
          // When the controller sends an editor scheme, it is added as a temporary scheme, and the
          // overridden installEditorScheme installs it in place of the LaF's usual scheme.
          val editorColorScheme = theme.editorColorScheme?.let {
            val editorColorsManager = EditorColorsManager.getInstance() as EditorColorsManagerImpl
            val schemeManager = editorColorsManager.schemeManager
            addNewTempEditorColorScheme(it, schemeManager)
          }
          object : UIThemeLookAndFeelInfoImpl(uiTheme) {
            override fun installEditorScheme(previousSchemeForLaf: EditorColorsScheme?) {
              if (editorColorScheme != null) EditorColorsManager.getInstance().setGlobalScheme(editorColorScheme)
              else super.installEditorScheme(previousSchemeForLaf)
            }
          }
        }
      }
      else -> error("Unknown remote theme type ${theme.javaClass.name}")
    }

    // Switches through QuickChangeLookAndFeel with the same arguments used for the restore at
    // termination.
    QuickChangeLookAndFeel.switchLafAndUpdateUI(LafManager.getInstance(), laf, true, false, true)
  }

  /**
   * The override flag is true when either value is given. For example, name null with size 13f
   * sets only the size and override becomes true, while both null set override to false.
   */
  private fun setCurrentFontWithSize(uiSettings: UISettings, fontName: String?, size: Float?) {
    var isOverrideFonts = false
    if (fontName != null) {
      uiSettings.fontFace = fontName
      isOverrideFonts = true
    }
    if (size != null) {
      uiSettings.fontSize2D = size
      isOverrideFonts = true
    }

    NotRoamableUiSettings.getInstance().overrideLafFonts = isOverrideFonts
  }

  /**
   * Builds or replaces the temporary scheme, then makes it current whether or not it was current
   * before.
   */
  private fun setHostEditorColorScheme(editorColorSchemeModel: RemoteControlEditorColorScheme) {
    val editorColorsManager = EditorColorsManager.getInstance() as EditorColorsManagerImpl
    val schemeManager = editorColorsManager.schemeManager
    val scheme = addNewTempEditorColorScheme(editorColorSchemeModel, schemeManager)
    schemeManager.setCurrent(scheme)
  }

  /**
   * The scheme is named prefix + baseName, and any earlier scheme with that name is removed first.
   * It is rebuilt on a dark or light default parent, filled with the model's attributes, colors
   * and fonts, then added again.
   */
  private fun addNewTempEditorColorScheme(schemeModel: RemoteControlEditorColorScheme,
                                          schemeManager: SchemeManager<EditorColorsScheme>): EditorColorsScheme {
    logger.trace("[!] createEditorColorScheme called")

    val name = TEMP_EDITOR_COLOR_SCHEME_PREFIX + schemeModel.baseName
    // Checked before removal, because removing the active scheme changes which scheme is active.
    val wasCurrent = schemeManager.activeScheme?.name == name
    schemeManager.removeScheme(name)

    val scheme = EditorColorsSchemeImpl(null)

    scheme.name = name
    val parentScheme = getDefaultScheme(schemeModel.isDark)
    scheme.parent = parentScheme

    schemeModel.textAttributesPairs.forEach { (key, value) ->
      val textKey = TextAttributesKey.find(key)
      scheme.setAttributes(textKey, value.toTextAttributes())
    }

    schemeModel.colors.forEach { (key, _, color) ->
      scheme.setColor(key.toKey(), color?.toColor())
    }

    with(schemeModel.fontsRelatedOptions) {
      val tempFontPreferences = fontPreferences.fromModelFilteringOutUnsupported()
      val tempConsoleFontPreferences = consoleFontPreferences.fromModelFilteringOutUnsupported()
      scheme.fontPreferences = tempFontPreferences
      scheme.consoleFontPreferences = tempConsoleFontPreferences
    }

    schemeManager.addScheme(scheme)

    //only update listeners if current scheme was directly overwritten.
    if (wasCurrent) {
      schemeManager.setCurrent(scheme)
    }

    return scheme
  }

  /**
   * Matches a scheme whose name contains "Darcula" or "Default", ignoring case. If none matches,
   * it falls back to firstScheme.
   */
  private fun getDefaultScheme(isDark: Boolean): EditorColorsScheme {
    val schemeName = if (isDark) "Darcula" else "Default"
    return DefaultColorSchemesManager.getInstance().allSchemes.find { it.name.contains(schemeName, true) }
           ?: DefaultColorSchemesManager.getInstance().firstScheme
  }

  private fun handleProjectAdded(sessionLifetime: Lifetime, project: Project, remoteControl: RemoteControlSession) {
    val projectLifetime = sessionLifetime.intersect(project.lifetime)
    // A null basePath is sent as an empty string.
    val info = RemoteControlProjectInfo(project.getOrCreateRdProjectId(), project.name, project.basePath ?: "")
    remoteControl.openProjects.addUnique(projectLifetime, info)

    // Bound to the project lifetime. The client's session is looked up in this project, and that
    // client is disconnected with the KICKED_BY_HOST reason.
    remoteControl.kickUser.advise(projectLifetime) {
      val clientId = ClientId(it.userId.clientIdValue)
      val connectionManager = ConnectionManagerProvider.getConnectionManager(project.session(clientId))
      connectionManager.disconnectClient(clientId, GuestTerminationReasonsData(GuestTerminationReason.KICKED_BY_HOST, "Kicked by controller"))
    }

    val projectInfos = project.getUserData(projectInfosKey) ?: mutableListOf<RemoteControlSession>().also { project.putUserData(
      projectInfosKey, it) }
    // Adding the session here makes this controller visible to shouldAcceptGuest. addUnique removes
    // it when the project lifetime ends.
    projectInfos.addUnique(projectLifetime, remoteControl)
  }

  private fun onMousePressedOnNonProjectedUi() {
    logger.debug("on mousePressedOnNonProjectedUi called")

    val popupManager = StackingPopupDispatcher.getInstance() as? StackingPopupDispatcherImpl
    if (popupManager == null) {
      logger.warn("on mousePressedOnNonProjectedUi: can't cast current StackingPopupDispatcher to StackingPopupDispatcherImpl. The current one is ${StackingPopupDispatcher.getInstance()}")
      return
    }

    var prevPopup: JBPopup? = null
    var i = 0

    while (true) {
      assert(i++ < 100) { "on mousePressedOnNonProjectedUi: iterations limit was exceeded. abort" }

      val top = popupManager.findPopup() ?: return logger.trace("on mousePressedOnNonProjectedUi: popups stack is empty. return")
      if (top == prevPopup) {
        return logger.debug("on mousePressedOnNonProjectedUi: popup == prevPopup. return")
      }
      if (SwingUtilities.getWindowAncestor(top.content) == null) {
        return logger.trace("on mousePressedOnNonProjectedUi: popup is not projected. return")
      }
      if (!top.canClose()) {
        return logger.trace("on mousePressedOnNonProjectedUi: popup can not to be closed. return")
      }
      if (top is AbstractPopup && !top.isCancelOnClickOutside) {
        return logger.trace("on mousePressedOnNonProjectedUi: popup shouldn't be closed on click outside. return")
      }

      logger.debug("on mousePressedOnNonProjectedUi: popup can be closed. Closing it.")
      top.cancel()
      prevPopup = top
    }
  }

  private fun onCloseAllPopups() {
    logger.debug("on closeAllPopups: trying to close all popups")
    IdeEventQueue.getInstance().popupManager.closeAllPopups()
  }

  /**
   * Creates the HostBuiltInServer model for the controller. Its state query is answered
   * synchronously from the current options and this session's port forwarding setting.
   */
  private fun initHostBuiltInServerManager(lifetime: Lifetime, session: ClientAppSession, remoteControlSession: RemoteControlSession) {
    val hostBuiltInServerModel = HostBuiltInServer()
    hostBuiltInServerModel.getHostBuiltInServerState.set { _, _ ->
      RdTask.fromResult(BuiltInServerState(
        builtInServerPort = BuiltInServerOptions.getInstance().builtInServerPort,
        bindOnlyToPrivateAddress = !BuiltInServerOptions.getInstance().builtInServerAvailableExternally,
        isPortForwardingEnabled = PerClientPortForwardingManager.getInstance(session).isPortForwardingEnabled))
    }

    val portCustomizer = UnattendedHostBuiltInServerPortCustomizer.getInstance()
    // Port changes reported by the customizer are forwarded to the client for as long as the
    // session lives.
    portCustomizer.portChangedEvent.advise(lifetime) { port ->
      forwardBuiltInServerPort(session, port, hostBuiltInServerModel)
    }

    // Settings are updated and the port forwarded only when the rebind succeeds. A failed rebind
    // changes nothing further here.
    hostBuiltInServerModel.setHostPort.advise(lifetime) { port ->
      if (rebindBuiltInServerPort(port)) {
        updateBuiltInServerPortAndSettings(port)
        forwardBuiltInServerPort(session, port, hostBuiltInServerModel)
      }
    }
    // Clears the port override, so the options go back to the manager's current port.
    lifetime.onTermination {
      updateBuiltInServerPortAndSettings(null)
    }

    remoteControlSession.hostBuiltInServer.set(hostBuiltInServerModel)
  }

  /**
   * The custom port is stored before the rebind is tried, and the returned value reports whether
   * the rebind worked.
   */
  private fun rebindBuiltInServerPort(port: Int): Boolean {
    logger.info("Update port for built-in server to $port")
    val customPortManager = UnattendedHostBuiltInServerPortCustomizer.getInstance()
    customPortManager.setCustomPort(port)
    return customPortManager.rebindCurrentPort()
  }

  /**
   * Updates the BuiltInServerOptions and BuiltInServerManager with new port settings.
   *
   * This method synchronizes the port configuration across different components of the built-in server system.
   * It can both override with a custom port or revert to the server's current port.
   *
   * @param port If provided, overrides the BuiltInServerManager port and uses this as the BuiltInServerOptions port.
   *             If null, uses the current port from BuiltInServerManager for BuiltInServerOptions.
   */
  private fun updateBuiltInServerPortAndSettings(port: Int?) {
    val manager = BuiltInServerManager.getInstance()
    manager.overridePort(port)
    // With null, the override is cleared and the options take the manager's port. With 8080, both
    // the override and the options become 8080.
    val portToUse = port ?: manager.port
    BuiltInServerOptions.getInstance().builtInServerPort = portToUse

    logger.info("Updated built-in server port number to value $portToUse")
  }

  /**
   * Does nothing when port forwarding is off for this client. Otherwise the same port is requested
   * on the client, for example 8080 to 8080, and the request fails if that port is busy.
   */
  private fun forwardBuiltInServerPort(session: ClientAppSession, port: Int, hostBuiltInServerModel: HostBuiltInServer) {
    val clientPortForwardingManager = PerClientPortForwardingManager.getInstance(session)
    if (clientPortForwardingManager.isPortForwardingEnabled) {
      clientPortForwardingManager.forwardPort(port,
                                              PortType.NON_USER_TCP,
                                              setOf("built-in server"),
                                              ClientPortAttributes(port, ClientPortPickingStrategy.ERROR_WHEN_BUSY))
    }
  }
  /**
   * Carries the arguments of openUrlOnController through the proxy signal. The project may be
   * null.
   */
  internal class OpenUrlSignalParameters(val project: Project?, val url: String)
}
