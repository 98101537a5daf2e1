/*
 * Exposes debugger values and containers to a remote client. Each helper wraps a callback-based
 * debugger operation in an RdTask that completes when the callback fires, or faults at once when
 * the value has no modifier. createValueModel builds a CodeWithMeValueModel and later binds its
 * endpoints to these helpers, so a client call on the model is routed back to the same XValue,
 * session and debug process. Children are delivered by CodeWithMeCompositeNode or its live
 * variant, which receive the task and complete it. Groups expose only the plain children endpoint,
 * while values serve children only through the live one.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.util.ModalityUiUtil
import com.intellij.util.getApplication
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.pinned.items.PinToTopMemberValue
import com.intellij.xdebugger.impl.pinned.items.PinToTopParentValue
import com.jetbrains.codeWithMe.model.CodeWithMeChildrenListLive
import com.jetbrains.codeWithMe.model.CodeWithMeSourcePositionModel
import com.jetbrains.codeWithMe.model.CodeWithMeValueGroupModel
import com.jetbrains.codeWithMe.model.CodeWithMeValueModel
import com.jetbrains.codeWithMe.model.LiveProperties
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValueEntityModelBase
import com.jetbrains.rd.platform.util.toRdTask
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseEternal

/**
 * The task is set right after computePresentation is called, and filling property.value is left to
 * the CodeWithMeValueNode passed in as the presentation node.
 */
private fun XValue.createValuePropertiesModel(model: CodeWithMeValueModel, session : ClientProjectSession, process : XDebugProcess): RdTask<LiveProperties> {
    val task = RdTask<LiveProperties>()
    val property = LiveProperties()
    computePresentation(CodeWithMeValueNode(session, this, process, property.value, model), XValuePlace.TREE)
    task.set(property)
    return task
}

/**
 * Completes with the modifier's text once calculateInitialValueEditorText calls back. A value
 * without a modifier gets a faulted task at once, since nothing else would ever set it.
 */
fun XValue.getInitialValueEditorTextAsync(): RdTask<String> {
    val task = RdTask<String>()
    val modifier = modifier
    if (modifier != null) {
        modifier.calculateInitialValueEditorText { result -> task.set(result) }
    }
    else {
        task.result.set(RdTaskResult.Fault(Exception("Value $this is not modifiable")))
    }
    return task
}

fun XValue.setValueAsync(text: String): RdTask<Unit> {
    val task = RdTask<Unit>()
    val modifier = modifier
    if (modifier != null) {
        val expression = XExpressionImpl.fromText(text)
        // The callback settles the task either way: valueModified completes it with Unit and
        // errorOccurred faults it.
        modifier.setValue(expression, object: XValueModifier.XModificationCallback {
            override fun valueModified() {
                task.set(Unit)
            }

            override fun errorOccurred(errorMessage: String) {
                // The debugger's message becomes the exception text, so the client receives the
                // reason for the failure.
                task.result.set(RdTaskResult.Fault(Exception(errorMessage)))
            }
        })
    }
    else {
        task.result.set(RdTaskResult.Fault(Exception("Value $this is not modifiable")))
    }
    return task
}

fun XValue.computeTypeSourcePositionAsync(session: ClientAppSession): RdTask<CodeWithMeSourcePositionModel?> {
    val task = RdTask<CodeWithMeSourcePositionModel?>()
    computeTypeSourcePosition { sourcePosition ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
            task.set(sourcePosition?.let { toModel(it, session) })
        }
    }
    return task
}

fun XValue.computeSourcePositionAsync(session: ClientAppSession): RdTask<CodeWithMeSourcePositionModel?> {
    val task = RdTask<CodeWithMeSourcePositionModel?>()
    computeSourcePosition { sourcePosition ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
            task.set(sourcePosition?.let { toModel(it, session) })
        }
    }
    return task
}

fun XValueContainer.computeChildrenAsync(session: ClientProjectSession, process: XDebugProcess): RdTask<List<ValueEntityModelBase>> {
    val task = RdTask<List<ValueEntityModelBase>>()
    // CodeWithMeCompositeNode receives both the children callbacks and the task, so completing the
    // task is its job.
    computeChildren(CodeWithMeCompositeNode(session, process, task))
    return task
}

fun XValueContainer.computeChildrenLiveAsync(valueLifetime: Lifetime, session: ClientProjectSession, process: XDebugProcess): RdTask<CodeWithMeChildrenListLive> {
    val task = RdTask<CodeWithMeChildrenListLive>()
    // valueLifetime comes from the endpoint call and is passed on to the live node along with the
    // task.
    computeChildren(CodeWithMeCompositeNodeLive(valueLifetime, session, process, task))
    return task
}

fun XValueGroup.createValueGroupModel(session: ClientProjectSession, process: XDebugProcess) : CodeWithMeValueGroupModel {
    return CodeWithMeValueGroupModel(icon?.toModel(), isAutoExpand, isRestoreExpansion, separator, comment, name).apply {
        // Children are computed lazily, and each endpoint call starts a fresh computeChildren
        // pass.
        computeChildren.set { _, _ ->
            computeChildrenAsync(session, process)
        }
    }
}

fun XValue.createValueModel(session: ClientProjectSession, process: XDebugProcess, name : String) : CodeWithMeValueModel {
    // The pin fields are filled only when the value implements PinToTopMemberValue or
    // PinToTopParentValue. Otherwise canBePinned falls back to false and the rest to null.
    val model = CodeWithMeValueModel(canNavigateToSource(),
      (this as? PinToTopMemberValue)?.canBePinned() ?: false,
      (this as? PinToTopMemberValue)?.isPinned,
      (this as? PinToTopMemberValue)?.customMemberName,
      (this as? PinToTopMemberValue)?.customParentTag,
      (this as? PinToTopParentValue)?.tag,
      null,
      name
    )

    // Endpoints are bound later on the application thread, so the model is returned before its
    // handlers are set.
    getApplication().invokeLater {
        model.computeObjectPropertiesLive.set { _, _ -> createValuePropertiesModel(model, session, process) }
        // children are only served through the live endpoint
        model.computeChildren.set { _, _ -> throw RuntimeException("Use computeChildrenLive instead") }
        model.computeChildrenLive.set { lifetime, _ -> computeChildrenLiveAsync(lifetime, session, process) }
        model.computeSourcePosition.set { _, _ -> computeSourcePositionAsync(session.appSession) }
        model.computeTypeSourcePosition.set { _, _ -> computeTypeSourcePositionAsync(session.appSession) }
        // Marking and unmarking are delegated to the session's BackendValueMarkersManager, with
        // the client id kept across suspension.
        model.markValue.setSuspendPreserveClientId { _, it ->
            BackendValueMarkersManager.getInstance(session).markValue(process, this, it)
        }
        model.unmarkValue.setSuspendPreserveClientId { _, it ->
            BackendValueMarkersManager.getInstance(session).unmarkValue(process, this, it)
        }
        // Each callback model the client adds starts one computeInlineDebuggerData pass. Positions
        // that are null, or that convert to a null model, are dropped without calling computed.
        model.inlineDebuggerDataCallback.adviseEternal { callbackModel ->
            computeInlineDebuggerData((object : XInlineDebuggerDataCallback() {
                override fun computed(position: XSourcePosition?) {
                    getApplication().invokeLater {
                        position?.let { toModel(it, session.appSession)?.let { sourcePositionModel -> callbackModel.computed.start(sourcePositionModel) } }
                    }
                }
            }))
        }
        model.setValue.set { _, it -> this.setValueAsync(it) }
        model.getInitialValueEditorText.set { _, _ -> this.getInitialValueEditorTextAsync() }
        // Only the expression text is sent, and a null evaluation expression maps to null.
        model.calculateEvaluationExpression.set { _, _ -> this.calculateEvaluationExpression().then { it?.expression }.toRdTask() }
        // canNavigateToTypeSource is set only on success, so a failed check leaves the model's
        // current value untouched.
        canNavigateToTypeSourceAsync().onSuccess { model.canNavigateToTypeSource.set(it) }
    }

    return model
}
