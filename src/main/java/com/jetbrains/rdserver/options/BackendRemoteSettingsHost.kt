/*
 * Hosts the backend side of a remote settings dialog for one client session by publishing a
 * RemoteSettingsSession into the protocol's remoteSettingsModel and serving the configurables that
 * the client opens. Each opened configurable gets a real Swing component, created on the backend
 * and transferred to the client as a control. bind runs the first refresh and then rebuilds the
 * session whenever a plugin is loaded or about to unload, with requestRefresh merging bursts of
 * such requests into one refresh. Components are cached by configurable identity and are all
 * disposed together when the client applies or cancels. Configurable calls run under the local
 * ClientId.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Every subscription, coroutine and data provider created here is bound to the given lifetime, so
 * ending it tears down the whole host.
 */
class BackendRemoteSettingsHost(private val lifetime: Lifetime, private val project: Project?, private val session: ClientAppSession) {
  /**
   * Built from the project's rd id, or from null when there is no project; every refresh reads and
   * replaces the session stored under this one key.
   */
  private val key: RemoteSettingsSessionKey = RemoteSettingsSessionKey(project?.getRdProjectId())

  // components created for configurables, keyed by configurable identity
  private val initializedConfigurables: IdentityHashMap<Configurable, JComponent> = IdentityHashMap()

  /**
   * Returns the cached component if there is one. Otherwise, when createIfNeeded is true, it
   * creates one through ConfigurableCardPanel and caches it, so the component shown, applied and
   * disposed is the same one.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val cachedComponent = initializedConfigurables[configurable]
    if (cachedComponent == null && createIfNeeded) {
      return ConfigurableCardPanel.createConfigurableComponent(configurable).also {
        initializedConfigurables[configurable] = it
      }
    }
    return cachedComponent
  }

  private val model: RemoteSettingsModel
    get() = session.protocol.remoteSettingsModel

  /**
   * Calls disposeUIResources on each configurable that has a cached component, then empties the
   * cache so the next getComponent call builds a fresh component.
   */
  private fun disposeComponents() {
    for (configurable in initializedConfigurables.keys) {
      configurable.disposeUIResources()
    }

    initializedConfigurables.clear()
  }

  /**
   * The first refresh finishes on the EDT before the plugin listener is subscribed. The bus
   * connection uses a nested disposable of lifetime, so it is disconnected when the lifetime ends.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }

    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable()).subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
      override fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        requestRefresh()
      }

      override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
        requestRefresh()
      }
    })
  }

  /**
   * True while a refresh is queued but has not started yet.
   */
  private val isRefreshRequested: AtomicBoolean = AtomicBoolean(false)

  /**
   * Only the caller that flips the flag from false to true launches a refresh; for example, three
   * plugin loads in a row before the EDT runs produce one refresh. The flag is cleared before
   * refreshing, so a request made during the refresh queues another one.
   */
  private fun requestRefresh() {
    if (isRefreshRequested.compareAndSet(false, true)) {
      lifetime.coroutineScope.launch(Dispatchers.EDT) {
        isRefreshRequested.set(false)
        refreshRemoteSettingsModel()
      }
    }
  }

  /**
   * The whole idea of this method is that it should be idempotent.
   * So, no matter, if the session is (a) just created, (b) already created, (c) currently in process of creation
   * it should create a new session if needed, or do nothing.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val settingsSession = model.remoteSettingsSessions[key]

    if (settingsSession == null) {
      LOG.trace("update(): session is <null>, call createNewSessionAndSend()")

      // No session under this key yet, so one is published at once.
      model.remoteSettingsSessions[key] = createNewSession()
    }
    else if (settingsSession.canBeDisposed.value) {
      LOG.trace("update(): session.canBeDisposed is <true>, call disposeSession() and createNewSessionAndSend()")

      // The client has released the old session, so it is replaced in place.
      model.remoteSettingsSessions[key] = createNewSession()
    }
    else if (settingsSession.plannedToDispose.value.not()) {
      LOG.trace("update(): session.canBeDisposed and session.plannedToDispose are both <false>, set session.plannedToDispose to true and advise on session.canBeDisposed")

      // Setting plannedToDispose first sends any later refresh to the final branch, so the
      // canBeDisposed handler below is attached only once per session.
      settingsSession.plannedToDispose.set(true)

      settingsSession.canBeDisposed.advise(lifetime) {
        LOG.trace("handle session.canBeDisposed: `it`==$it.")

        // The handler ignores false values and refreshes only when the client reports that the
        // session can be disposed, which then takes the replace branch above.
        if (it) {
          LOG.trace("handle session.canBeDisposed: call requestRefresh()")

          requestRefresh()
        }
      }
    }
    else {
      LOG.trace("update(): session.canBeDisposed is <false> and session.plannedToDispose is <true>, do nothing")
    }
  }

  /**
   * Builds the session off the EDT. A session that is not the controller gets a session with no
   * configurables and no groups, and none of the wiring below.
   */
  private suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (session.isController.not()) {
      return@withContext RemoteSettingsSession(emptyList(), emptyList())
    }

    val configurablesStorage = BackendConfigurablesStorage(project)

    val settingsSession = RemoteSettingsSession(
      configurablesStorage.configurablesInfos,
      configurablesStorage.groupInfos
    )

    // Filled as the client opens configurables; only these are checked and applied on a
    // session-wide apply.
    val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()

    val group = configurableGroup(configurablesStorage)

    val mySettings = mySettingsFor(settingsSession, this@BackendRemoteSettingsHost, probablyChangedConfigurables,
                                   listOf(group))

    // Invisible panel whose data provider answers Settings.KEY with mySettings. The provider is
    // registered only if the lifetime is still alive and is removed when it ends; the panel is
    // passed to every transferred content component.
    val dataContextComponent = JPanel()

    lifetime.bracketIfAlive({
      DataManager.registerDataProvider(dataContextComponent) { if (Settings.KEY.`is`(it)) mySettings else null }
    }, {
      DataManager.removeDataProvider(dataContextComponent)
    })

    // Session-wide apply applies whatever really changed, then forgets the opened set and disposes
    // every component, so a later dialog starts from fresh components.
    settingsSession.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables)

      probablyChangedConfigurables.clear()

      disposeComponents()
    }

    // Cancel applies nothing but clears state in the same way as apply.
    settingsSession.cancel.advise(lifetime) {
      probablyChangedConfigurables.clear()

      disposeComponents()
    }

    // Lazy, so the spotlights manager is built only when the first content component is requested.
    val spotlightsManager = lazy { BackendSpotlightsManager(project, listOf(group), settingsSession, lifetime, lifetime.coroutineScope) }

    // Runs once per configurable model the client adds, with a lifetime that ends when that model
    // is removed.
    settingsSession.configurablesModels.view(lifetime) { configurableModelLifetime, id, configurableModel ->
      val configurable = configurablesStorage.getConfigurable(id)
      if (configurable == null) {
        // An id unknown to the storage gets an error label instead of a component and is never
        // added to the opened set.
        showConfigurableNotFoundError(id, configurableModel, configurableModelLifetime)
        return@view
      }

      // mark this `configurable` as *probably* changed
      probablyChangedConfigurables.add(configurable)

      initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextComponent)
    }

    LOG.trace("set new RemoteSettingsSession")

    return@withContext settingsSession
  }

  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextComponent: JComponent
  ) {
    // The component is created eagerly when the model appears, not when content is requested, so
    // apply, reset and isModified act on the cached component's state.
    val configurableComponent = ClientId.withExplicitClientId(ClientId.localId) {
      getComponent(configurable, true)
    }

    // Per-configurable apply: a ConfigurationException is logged and shown in a dialog, while
    // other exceptions are not caught here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)

        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }
    // Answers the client's query by writing the result into isModified.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      val isModified = ClientId.withExplicitClientId(ClientId.localId) {
        configurable.isModified()
      }
      configurableModel.isModified.set(isModified)
    }

    // A fresh transferred control is built each time the client supplies a non-null content model.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { contentComponentModelLifetime, contentComponentModel ->
      createComponent(contentComponentModel, configurable, configurableComponent, contentComponentModelLifetime, spotlightsManager.value, dataContextComponent)
    }

    // Only configurables that are top component providers get a top component.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { topComponentModelLifetime, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, topComponentModelLifetime)
      }
    }
  }

  /**
   * Logs the missing id and fills any content model the client provides with a label that shows
   * the message.
   */
  private fun showConfigurableNotFoundError(id: String, configurableModel: ConfigurableModel, lifetime: Lifetime) {
    val errorHtml = SplitBackendBundle.message("message.can.not.find.a.configurable.with.id.0", id)
    LOG.error(errorHtml)

    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      contentComponentModel?.content?.set(BeControlConfigurableComponentContent(label(errorHtml)))
    }
  }

  private fun createComponent(
    contentComponentModel: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    configurableModelLifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextComponent: JComponent
  ) {
    // When there is no component, the client receives EmptyConfigurableComponentContent.
    val content: ConfigurableComponentContent = configurableComponent?.let {
      spotlightsManager.installSpotlightPainter(configurableComponent, configurable, configurableModelLifetime)

      val beControl = createDirectTransferComponent(configurableModelLifetime, session, configurableComponent, dataContextComponent).apply {
        // If the component already sits inside a JDialog, that dialog's root pane is tagged with
        // SETTINGS_HOST_WINDOW_KEY.
        val window = SwingUtilities.getWindowAncestor(configurableComponent)
        if (window is JDialog) {
          window.rootPane?.apply {
            putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
          }
        }
      }

      BeControlConfigurableComponentContent(beControl)
    } ?: EmptyConfigurableComponentContent()

    contentComponentModel.content.set(content)
  }

  private fun createComponent(
    topComponentModel: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime
  ) {
    // The controller model is published before the controller is built around it.
    val topComponentControllerModel = TopComponentControllerModel().also {
      topComponentModel.topComponentControllerModel.set(it)
    }
    val topComponentController = topComponentController(topComponentControllerModel, lifetime, this)
    val actualTopComponent = topComponentProvider.getCenterComponent(topComponentController)
    val beControl = createDirectTransferComponent(lifetime, session, actualTopComponent)
    topComponentModel.topComponent.set(beControl)
  }

  /**
   * Checks each opened configurable with isModified and applies only those that report changes,
   * timing both phases.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
    val firstEventTime = System.currentTimeMillis()

    var checkingErrorsCount = 0
    var applyingErrorsCount = 0

    // only configurables that report modifications are applied
    val reallyChangedConfigurables = probablyChangedConfigurables.filter {
      // A configurable whose isModified throws is logged, counted and treated as unchanged.
      try {
        ClientId.withExplicitClientId(ClientId.localId) { it.isModified() }
      }
      catch (error: Throwable) {
        checkingErrorsCount++

        LOG.error(error)

        false
      }
    }

    val checkingSpentTime = System.currentTimeMillis() - firstEventTime

    // A failure in one configurable does not stop the loop. A ConfigurationException is shown to
    // the user and not counted; any other throwable is logged and counted.
    for (configurable in reallyChangedConfigurables) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)

        showOnApplyExceptionMessage(e, configurable)
      }
      catch (error: Throwable) {
        applyingErrorsCount++

        LOG.error(error)
      }
    }

    // Elapsed time minus checking time, e.g. 1300 ms total with 200 ms checking gives 1100 ms
    // applying.
    val changesApplyingSpentTime = System.currentTimeMillis() - firstEventTime - checkingSpentTime

    val infoMessage = "checkingSpentTime=${checkingSpentTime}  changesApplyingSpentTime=${changesApplyingSpentTime}" +
                      " probablyChangedCount = ${probablyChangedConfigurables.size} reallyChangedCount=${reallyChangedConfigurables.size}" +
                      " checkingErrorsCount=$checkingErrorsCount applyingErrorsCount=$applyingErrorsCount"

    // With 40 ms of checking and 1100 ms of applying, the second limit is exceeded and a warning
    // is logged; otherwise the numbers are only traced.
    if (checkingSpentTime > 100L || changesApplyingSpentTime > 1000L) {
      LOG.warn("Checking or/and applying changes last too long: $infoMessage")
    }
    else {
      LOG.trace(infoMessage)
    }
  }

  /**
   * Builds an HTML error dialog that names the configurable when it is a Configurable and falls
   * back to a generic line otherwise, followed by the exception's HTML message.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val notificationMessage = HtmlBuilder()

    val configurableProject = when (configurable) {
      is Configurable -> {
        notificationMessage.apply {
          val configurableDisplayName = configurable.displayName

          append(SplitBackendBundle.message("message.configurable.error.with.name.0", configurableDisplayName)).br()
        }

        // The project for the dialog comes from SettingsTreeView for the configurable.
        SettingsTreeView.prepareProject(null, configurable)
      }
      else -> {
        notificationMessage.apply {
          append(SplitBackendBundle.message("message.unknown.configurable.error")).br()
        }

        null
      }
    }

    notificationMessage.append(e.messageHtml)

    // Falls back to the project of the session's first project session, which may be null.
    @Suppress("NAME_SHADOWING")
    val project = configurableProject ?: session.projectSessions.firstOrNull()?.project

    Messages.showMessageDialog(project, notificationMessage.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
  }

  companion object {
    /**
     * Client property key put on the root pane of a JDialog that contains a transferred
     * configurable component.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create("settingsHostWindow")

    private val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)
  }
}
