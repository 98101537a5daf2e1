/*
 * Checks the host's remote settings session for a connected client: which settings pages it lists,
 * how page models answer modification checks, reset and apply, and how the session is replaced
 * after a plugin loads. connect registers the three Page configurables and opens a client of the
 * given type, and settingsSession polls that client's protocol until a session for the booted
 * project's key exists. Tests fire signals on the protocol models, then read the counters on the
 * Page objects and the recorded messages.
 */
package com.jetbrains.rdserver.options

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.waitFor
import example.connectClient
import java.awt.EventQueue
import javax.swing.JComponent
import javax.swing.JTextField
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendRemoteSettingsHostTest {
  /**
   * A minimal configurable: its modified flag answers isModified, reset calls are counted, and
   * apply either throws ConfigurationException with failure or counts one apply; Page("broken",
   * true, "Bad value") reports modified, but each apply throws, so applied stays 0.
   */
  private class Page(override val id: String, var modified: Boolean, val failure: String? = null) : SearchableConfigurable {
    var applied = 0
    var resets = 0
    /**
     * The display name "Page <id>" is what the error message check below looks for.
     */
    override val displayName get() = "Page $id"
    override fun createComponent(): JComponent = JTextField(id)
    override fun isModified() = modified
    override fun reset() { resets++ }
    override fun apply() {
      if (failure != null) throw ConfigurationException(failure)
      applied++
    }
  }

  private val booted = bootHost()
  private val lifetime = LifetimeDefinition()
  /**
   * Registered in this order, so the session lists the ids "good", "same", "broken" in the same
   * order.
   */
  private val pages = listOf(Page("good", true), Page("same", false), Page("broken", true, "Bad value"))
  /**
   * Every page registration is tied to this disposable, which tearDown disposes after both
   * lifetimes end.
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() = EventQueue.invokeAndWait {
    lifetime.terminate()
    booted.sessionLifetime.terminate()
    Disposer.dispose(disposable)
  }

  private fun connect(type: ClientType): ClientAppSession {
    // The booted session is ended and the pages are registered before the new client connects.
    booted.sessionLifetime.terminate()
    pages.forEach { Configurable.APPLICATION_CONFIGURABLE.point.registerExtension(it, disposable) }
    // The name joins the client type with System.nanoTime(), so each connect gets a distinct name.
    return connectClient(booted.project, "$type-${System.nanoTime()}", type, lifetime)
  }

  private fun settingsSession(session: ClientAppSession): RemoteSettingsSession {
    val key = RemoteSettingsSessionKey(booted.project.getRdProjectId())
    // Polls until the session exists, then reads it again; the !! relies on waitFor having seen
    // it.
    waitFor { session.protocol.remoteSettingsModel.remoteSettingsSessions[key] != null }
    return session.protocol.remoteSettingsModel.remoteSettingsSessions[key]!!
  }

  @Test
  fun `a controller's pages open with their component, answer checks, and apply only modified ones, showing errors`() {
    val settings = settingsSession(connect(ClientType.CONTROLLER))
    assertEquals(listOf("good", "same", "broken"), settings.configurablesInfos.map { it.id })
    val (good, same, broken) = pages
    EventQueue.invokeAndWait {
      // One model per page id; only "good" gets a content component, and its content must be a
      // Benelux view control.
      val models = pages.associate { it.id to ConfigurableModel() }
      settings.configurablesModels.putAll(models)
      val component = ConfigurableComponent()
      models.getValue("good").contentComponent.set(component)
      assertTrue((component.content.value as BeControlConfigurableComponentContent).control is BeneluxView)

      // Each checkIsModified fire has the host set the model's isModified from the page: false for
      // "same", true for "good".
      models.getValue("same").checkIsModified.fire(Unit)
      models.getValue("good").checkIsModified.fire(Unit)
      assertEquals(false, models.getValue("same").isModified.value)
      assertEquals(true, models.getValue("good").isModified.value)
      models.getValue("good").reset.fire(Unit)
      assertEquals(1, good.resets)

      // The message count is taken before apply so that exactly one new message can be required:
      // the broken page's error, naming "Page broken" and "Bad value".
      val shownBefore = Messages.shown.size
      // One apply signal: "good" is applied once, "same" is skipped as unmodified, and "broken"
      // throws, so its count stays 0.
      settings.apply.fire(Unit)
      assertEquals(1, good.applied)
      assertEquals(0, same.applied)
      assertTrue(Messages.shown.drop(shownBefore).single().message.contains("Page broken") && Messages.shown.last().message.contains("Bad value"))
      assertEquals(0, broken.applied)
    }
  }

  @Test
  fun `a non-controller gets an empty session`() {
    val settings = settingsSession(connect(ClientType.GUEST))
    // A guest gets neither pages nor groups, even though the same pages are registered.
    assertTrue(settings.configurablesInfos.isEmpty() && settings.groupInfos.isEmpty())
  }

  @Test
  fun `a plugin load marks a live session planned to dispose and replaces it once it can be disposed`() {
    val session = connect(ClientType.CONTROLLER)
    val first = settingsSession(session)
    val plugin = object : IdeaPluginDescriptor { override val pluginId = "p" }
    // the host subscribes to plugin events after its first refresh, so the load is repeated until it is seen
    waitFor { ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(plugin); first.plannedToDispose.value }
    // While planned to dispose, the old session is still the one served; setting canBeDisposed
    // lets the host swap in a new session, told apart by identity.
    assertSame(first, settingsSession(session))
    first.canBeDisposed.set(true)
    waitFor { settingsSession(session) !== first }
  }
}
