/*
 * Keeps a separate completion lookup for each remote client on the backend, while the local client
 * falls through to the stock lookup manager. Creating a lookup stores it in a map keyed by the
 * current ClientId, publishes a custom lookup model into the editor's text control model, mirrors
 * the lookup and that model into each other, and sends a create step. Disposing the lookup removes
 * its map entry, clears the model if it is still current, and reports the change under the owning
 * client. Every lookup-related call must therefore run under the ClientId of the client it
 * concerns.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.injected.editor.EditorWindow
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupModelWrapper
import com.jetbrains.rd.ide.completion.LookupWrapperListener
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.RdLookupCreateStep
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.getLookupModel
import com.jetbrains.rd.ide.requests.sendAccumulated
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.atomic.AtomicInteger

open class BackendLookupManagerImpl(private val project: Project) : LookupManagerImpl(project) {
  /**
   * Holds at most one lookup per remote client; a new lookup overwrites the entry, and disposal
   * removes it.
   */
  private val clientId2Lookups = mutableMapOf<ClientId, LookupImpl>()

  companion object {
    private val LOG: Logger = logger<BackendLookupManagerImpl>()

    // Shared across all projects, so model ids never repeat in the process; the first id is 1
    // because incrementAndGet runs before use.
    private val lookupModelCounter = AtomicInteger(0)

    // The Kotlin cast throws ClassCastException if the project's lookup manager is a different
    // implementation.
    fun getInstance(project: Project): BackendLookupManagerImpl = LookupManager.getInstance(project) as BackendLookupManagerImpl

    fun createCustomLookupModel(ownerId: ClientId): CustomLookupModel = CustomLookupModel(lookupModelCounter.incrementAndGet(), ownerId.value)
  }

  override fun getActiveLookup(): LookupEx? {
    // The local client uses the base class's single active lookup; a remote client gets only its
    // own entry, or null if it has none.
    if (ClientId.isCurrentlyUnderLocalId) {
      return super.getActiveLookup()
    }

    return clientId2Lookups[ClientId.current]
  }

  override fun hideActiveLookup() {
    if (ClientId.isCurrentlyUnderLocalId) {
      super.hideActiveLookup()
      return
    }

    clientId2Lookups[ClientId.current]?.hide()
  }

  fun createLookupModelWrapper(lookupModel: CustomLookupModel, lookupProperty: IProperty<CustomLookupModel?>, lookupLifetime: Lifetime): LookupModelWrapper {
    return LookupModelWrapper(lookupModel, lookupProperty, lookupLifetime, { null }, { null })
  }

  protected open fun createLookup(editor: Editor, arranger: LookupArranger, project: Project?): LookupImpl {
    return BackendLookupImpl(this.project, editor, arranger)
  }

  override fun createLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl {
    // An injected-language editor is unwrapped so the model is attached to the host editor's text
    // control, while the lookup itself still uses the editor passed in.
    val hostEditor = if (editor is EditorWindow) editor.delegate else editor

    val lookup = doCreateLookup(editor, hostEditor, items, prefix, arranger)

    // Fires for local lookups too, because both branches of doCreateLookup return here.
    application.messageBus.syncPublisher(BackendLookupListener.TOPIC).lookupShown(lookup)
    return lookup
  }

  private fun doCreateLookup(editor: Editor, hostEditor: Editor, items: Array<out LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl {
    if (ClientId.isCurrentlyUnderLocalId) {
      return super.createLookup(editor, items, prefix, arranger)
    }

    val lookup = createLookup(editor, arranger, project)
    // Each item is matched against the typed prefix with camel-hump rules, so a prefix such as
    // "gTC" can match "getTextControlId".
    if (items.isNotEmpty()) {
      val matcher = CamelHumpMatcher(prefix)
      for (item in items) {
        lookup.addItem(item, matcher)
      }
    }
    // This must run before the map entry is overwritten: hideActiveLookup looks up the lookup
    // under the current client, so running it first closes the old lookup rather than the new one.
    hideActiveLookup()

    val clientId = ClientId.current
    clientId2Lookups[clientId] = lookup

    val lookupModel = addLookupModel(lookup, hostEditor)
    // The handler captures clientId and hostEditor because disposal may happen outside this call's
    // client context. The map entry is removed first, so getActiveLookup stops returning the
    // disposed lookup.
    Disposer.register(lookup) {
      if (LOG.isTraceEnabled) {
        LOG.trace(Throwable("local lookup instance related to custom lookup with id=${lookupModel?.id} is being disposed"))
      }
      clientId2Lookups.remove(clientId)
      // the cleanup has to run on behalf of the client that owned the lookup
      ClientId.withClientId(clientId) {
        removeLookupModel(hostEditor, lookupModel)
        fireActiveLookupChanged(lookup, null)
      }
    }

    // Listeners see a transition from null to the new lookup; the old lookup's removal is reported
    // by its own dispose handler.
    fireActiveLookupChanged(null, lookup)
    return lookup
  }

  private fun fireActiveLookupChanged(oldLookup: LookupImpl?, newLookup: LookupImpl?) {
    project.messageBus.syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(oldLookup, newLookup)
  }

  /**
   * Returns null and publishes nothing when the editor has no text control id or no synchronized
   * model. The lookup then stays local, and removeLookupModel later receives null.
   */
  private fun addLookupModel(lookup: LookupImpl, editor: Editor): CustomLookupModel? {
    val editorId = editor.getTextControlId() ?: return null
    val textControlModel = tryGetTextControlModel(editorId) ?: return null

    val lookupModel = createCustomLookupModel(ClientId.current)
    // The lifetime ends when the lookup is disposed, which stops both mirrors and the advise
    // subscription below.
    val lookupLifetime = lookup.defineNestedLifetime()
    val lookupModelWrapper = createLookupModelWrapper(lookupModel, textControlModel.lookupModel.customLookup, lookupLifetime)
    val lookupImplWrapper = LookupImplWrapper(lookup, synchronizeUncheckedModel = true)
    // Mirroring runs in both directions. The model follows the whole local lookup, but the event
    // mask limits what flows back from the model to version and additional-text changes.
    lookupModelWrapper.mirrorFrom(lookupImplWrapper)
    lookupImplWrapper.mirrorFrom(lookupModelWrapper, LookupWrapperListener.EventMask(isSelection = false, isLookupLocation = false, isLookupInsertions = false, isVersion = true, isFocusBehavior = false, isAdditionalTexts = true))
    with(textControlModel.lookupModel.customLookup) {
      LOG.trace { "addLookupModel: call textControlModel.lookupModel.set(...), lookup id=${lookupModel.id})" }
      set(lookupModel)
      // the local lookup is closed once the model no longer refers to it
      advise(lookupLifetime) {
        // set runs before advise because an rd property delivers its current value as soon as it
        // is advised. Advising first would deliver the previous model and hide the new lookup.
        if (it != lookupModel) {
          lookup.hide()
        }
      }
    }
    // Sent only after the model holds this id, so the create step and the model both refer to the
    // same lookup.
    editor.sendLookupCreateStep(lookupModel.id)
    return lookupModel
  }

  private fun removeLookupModel(editor: Editor, lookupModel: CustomLookupModel?) {
    val editorId = editor.getTextControlId() ?: return
    val textControlModel = tryGetTextControlModel(editorId) ?: return

    // Clears the property only if it still holds this lookup's model, so a newer model that
    // replaced it is left in place.
    if (textControlModel.lookupModel.customLookup.value == lookupModel) {
      LOG.trace { "removeLookupModel: call textControlModel.lookupModel.customLookup.set(null)" }
      textControlModel.lookupModel.customLookup.set(null)
    }
  }

  fun tryGetTextControlModel(editorId: TextControlId): TextControlModel? {
    // Depends on the current session, so it must run under the client that owns the editor.
    // Returns null if no synchronizer or text control exists for the id.
    val documentHost = BackendDocumentHost.getInstance(application.currentSession)
    return documentHost.tryGetSynchronizer(editorId.documentId)?.modelDocument?.textControls?.get(editorId)
  }

  protected open class BackendLookupImpl(project: Project, editor: Editor, arranger: LookupArranger) : LookupImpl(project, editor, arranger) {
    /**
     * Captured at construction, which happens under the client that requested completion.
     */
    private val ownerId = ClientId.current

    override fun vetoesHiding(): Boolean {
      // Only the owning client can hide the lookup; hide requests from any other client are
      // vetoed, on top of the base class's own vetoes.
      return super.vetoesHiding() || ClientId.current != ownerId
    }
  }
}

fun Editor.sendLookupCreateStep(lookupId: Int) {
  // Nothing is sent for editors that have no synchronizer.
  val editorSynchronizer = BackendEditorHost.getSynchronizer(this) ?: return
  val editorId = editorSynchronizer.textControlId

  editorSynchronizer.appSession.engine.sendAccumulated("Create lookup") {
    pushFeature(RdLookupCreateStep(lookupId, editorId))
  }
}
