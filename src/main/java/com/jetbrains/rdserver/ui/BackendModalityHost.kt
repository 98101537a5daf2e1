package com.jetbrains.rdserver.ui

import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.openapi.rd.util.launchOnUiAnyModality
import com.intellij.ui.BalloonImpl
import com.jetbrains.rd.ide.model.HostModality
import com.jetbrains.rd.ide.model.getHostModalityStateModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocolModel
import java.awt.Dialog

/**
 * Syncs host modality state to guest's host view.
 * Modality messages are kept in a stack: when a new modality appears, its message is pushed onto the stack.
 * When a modality exits, the top message is popped and the message below it (if any) is shown.
 */
internal class BackendModalityHost(private val session: ClientProjectSession) : LifetimedService(), ModalityStateListener {

    /**
     * A fresh object matches no branch in getMessageFor, so it always produces the generic
     * "unknown" message for modalities whose entity is not known.
     */
    private val UNKNOWN_MODALITY = Any()

    /**
     * Holds one message per modality entered since the listener was set up; the last element is
     * what the guest currently shows.
     */
    private val modalitiesMessagesStack = ArrayDeque<String>()

    private fun getHostName() = ClientSessionsManager.getAppSessions(ClientKind.LOCAL).firstOrNull()?.name ?: SplitBackendBundle.message("host.defaultName")

    init {
        serviceLifetime.launchOnUiAnyModality {
            // May already be in a modal state at this point
            // Respectively, no modality changes will be dispatched for it - so if there's active modality just mark it as UNKNOWN
            if (LaterInvocator.getCurrentModalEntities().isNotEmpty()) {
                beforeModalityEnter(UNKNOWN_MODALITY)
            }
            // The service itself is passed as the parent disposable, so the listener lives only as
            // long as this service.
            LaterInvocator.addModalityStateListener(this@BackendModalityHost, this@BackendModalityHost)
        }
    }

    override fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any) {
        if (entering) beforeModalityEnter(modalEntity)
        else beforeModalityExit()
    }

    private fun beforeModalityEnter(modalEntity: Any) {
        val message = getMessageFor(modalEntity)
        modalitiesMessagesStack.addLast(message)
        fireToGuest(HostModality(message))
    }

    private fun beforeModalityExit() {
        // Tolerates an empty stack, because modalities already open at startup are pushed only
        // once, as a single UNKNOWN entry.
        modalitiesMessagesStack.removeLastOrNull()
        // Modality entities at the moment of beforeModalityExit still contains current entity, so, if size > 1 than there's modality under
        if (LaterInvocator.getCurrentModalEntities().size > 1) {
            // The stack can be empty while modalities remain. Example: two dialogs open at startup
            // push one entry; the first exit pops it, size is 2, so the generic message is sent.
            fireToGuest(HostModality(modalitiesMessagesStack.lastOrNull() ?: getMessageFor(UNKNOWN_MODALITY)))
        }
        else {
            // Null tells the guest the host is no longer under any modality.
            fireToGuest(null)
        }
    }

    private fun fireToGuest(state: HostModality?) {
        session.getProtocolModel().getHostModalityStateModel().hostUnderModality.set(state)
    }

    private fun getMessageFor(modalEntity: Any): String {
        // ProgressWindow is itself a ProgressIndicator, so it must be matched first to use its
        // title rather than its text. A null title or text falls back to the generic type.
        val type = when (modalEntity) {
            is Dialog -> modalEntity.title?.let { SplitBackendBundle.message("host.modality.type.dialog", getHostName(), it) }
            is ProgressWindow -> modalEntity.title?.let { SplitBackendBundle.message("host.modality.type.progress", getHostName(), it) }
            is ProgressIndicator -> modalEntity.text?.let { SplitBackendBundle.message("host.modality.type.progress", getHostName(), it) }
            is BalloonImpl -> modalEntity.title?.let { SplitBackendBundle.message("host.modality.type.balloon", getHostName(), it) }
            else -> null
        } ?: SplitBackendBundle.message("host.modality.type.unknown", getHostName())
        return SplitBackendBundle.message("host.modality.message", type)
    }
}
