/*
 * Turns debugger values and value groups into protocol models for a remote client, and answers
 * that client's requests by calling back into the debugger API. createValueModel waits until the
 * value is ready, fills in the model's static fields, then binds request handlers on the
 * application thread. Each async helper wraps a callback-style debugger call in an RdTask that the
 * callback completes, either with a result or with a Fault. Children are collected through
 * ClientCompositeNode or ClientCompositeNodeLive, and presentation is collected through
 * ClientValueNode.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.util.application
import com.intellij.util.ModalityUiUtil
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
import com.jetbrains.codeWithMe.model.ChildrenListLive
import com.jetbrains.codeWithMe.model.LiveProperties
import com.jetbrains.codeWithMe.model.SourcePositionModel
import com.jetbrains.codeWithMe.model.ValueGroupModel
import com.jetbrains.codeWithMe.model.ValueModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValueEntityModelBase
import com.jetbrains.rd.platform.util.toRdTask
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseEternal
import kotlinx.coroutines.future.await

suspend fun XValue.createValueModel(
    session: ClientProjectSession,
    process: XDebugProcess,
    name: String
): ValueModel {
    // Readiness is awaited first so that canNavigateToSource and the pin state are read from a
    // value that is ready.
    isReady().await()
    val canNavigateToSource = canNavigateToSource()

    val model = ValueModel(
        canNavigateToSource,
        canBePinned = (this as? PinToTopMemberValue)?.canBePinned() ?: false,
        isPinned = (this as? PinToTopMemberValue)?.isPinned,
        customMemberName  = (this as? PinToTopMemberValue)?.customMemberName,
        customParentTag = (this as? PinToTopMemberValue)?.customParentTag,
        parentTag = (this as? PinToTopParentValue)?.tag,
        null,
        name = name,
    )

    // The model is returned without waiting for this block, so the handlers are attached some time
    // after the caller receives the model.
    application.invokeLater {
        model.computeObjectPropertiesLive.set { _, _ ->
            createValuePropertiesModel(model, session, process)
        }
        // The non-live children endpoint always fails for values; clients have to request
        // computeChildrenLive.
        model.computeChildren.set { _, _ ->
            throw RuntimeException("Use computeChildrenLive instead")
        }
        // The lifetime of the request is passed on, so the live child list is tied to that
        // request.
        model.computeChildrenLive.set { lifetime, _ ->
            computeChildrenLiveAsync(lifetime, session, process)
        }
        model.computeSourcePosition.set { _, _ ->
            computeSourcePositionAsync(session.appSession)
        }
        model.computeTypeSourcePosition.set { _, _ ->
            computeTypeSourcePositionAsync(session.appSession)
        }

        // markValueHandler builds a function, which is then applied to the incoming request inside
        // the suspending handler.
        model.markValue.setSuspendPreserveClientId { _, markRequest ->
            markValueHandler(session, process, this)(markRequest)
        }
        model.unmarkValue.setSuspendPreserveClientId { _, unmarkRequest ->
            unmarkValueHandler(session, process, this)(unmarkRequest)
        }

        // Each callback model the client sends gets its own ClientInlineDebuggerDataCallback, and
        // the value's inline data is computed for it.
        model.inlineDebuggerDataCallback.adviseEternal { callbackModel ->
            computeInlineDebuggerData(ClientInlineDebuggerDataCallback(session, callbackModel))
        }
        model.setValue.set { _, it ->
            setValueAsync(it)
        }
        model.getInitialValueEditorText.set { _, _ ->
            getInitialValueEditorTextAsync()
        }
        // The promise result is reduced to its expression text, so a null expression object
        // becomes null.
        model.calculateEvaluationExpression.set { _, _ ->
            calculateEvaluationExpression().then { it?.expression }.toRdTask()
        }
        // The flag is set only when the promise succeeds; if it fails, the property keeps its
        // previous value.
        canNavigateToTypeSourceAsync().onSuccess {
            model.canNavigateToTypeSource.set(it)
        }
    }
    return model
}

/**
 * The task completes with Unit when the modifier reports success, or with a Fault carrying the
 * modifier's error message; a value with no modifier faults at once.
 */
fun XValue.setValueAsync(text: String): RdTask<Unit> {
    val task = RdTask<Unit>()

    val modifier = modifier
    if (modifier != null) {
        modifier.setValue(XExpressionImpl.fromText(text), object : XValueModifier.XModificationCallback {
            override fun valueModified() {
                task.set(Unit)
            }

            override fun errorOccurred(errorMessage: String) {
                task.result.set(RdTaskResult.Fault(Exception(errorMessage)))
            }
        })
    } else {
        task.result.set(RdTaskResult.Fault(Exception("Value " + this + " is not modifiable")))
    }
    return task
}

/**
 * The task takes whatever text calculateInitialValueEditorText reports; a value with no modifier
 * faults at once.
 */
fun XValue.getInitialValueEditorTextAsync(): RdTask<String> {
    val task = RdTask<String>()

    val modifier = modifier
    if (modifier != null) {
        modifier.calculateInitialValueEditorText { initialText ->
            task.set(initialText)
        }
    } else {
        task.result.set(RdTaskResult.Fault(Exception("Value " + this + " is not modifiable")))
    }
    return task
}

/**
 * @suppress
 */
fun XValueContainer.computeChildrenAsync(session: ClientProjectSession, process: XDebugProcess): RdTask<List<ValueEntityModelBase?>?> {
    val task = RdTask<List<ValueEntityModelBase?>?>()
    // The node passed in here is responsible for completing the task with the children it
    // collects.
    computeChildren(ClientCompositeNode(session, process, task))
    return task
}


/**
 * @suppress
 */
fun XValueContainer.computeChildrenLiveAsync(valueLifetime: Lifetime, session: ClientProjectSession, process: XDebugProcess): RdTask<ChildrenListLive> {
    val task = RdTask<ChildrenListLive>()
    // The live node also receives valueLifetime, which scopes the live children list.
    computeChildren(ClientCompositeNodeLive(valueLifetime, session, process, task))
    return task
}

fun XValue.computeSourcePositionAsync(session: ClientAppSession): RdTask<SourcePositionModel?> {
    val task = RdTask<SourcePositionModel?>()
    computeSourcePosition { sourcePosition ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
            task.set(sourcePosition?.toModel(session))
        }
    }
    return task
}

fun XValue.computeTypeSourcePositionAsync(session: ClientAppSession): RdTask<SourcePositionModel?> {
    val task = RdTask<SourcePositionModel?>()
    computeTypeSourcePosition { sourcePosition ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
            task.set(sourcePosition?.toModel(session))
        }
    }
    return task
}

/**
 * ClientValueNode receives properties.value and the model, so presentation results flow into the
 * returned LiveProperties. The task is completed at once, without waiting for computePresentation
 * to report.
 */
private fun XValue.createValuePropertiesModel(model: ValueModel, session: ClientProjectSession, process: XDebugProcess): RdTask<LiveProperties?> {
    val properties = LiveProperties()
    computePresentation(ClientValueNode(session, this, process, properties.value, model), XValuePlace.TREE)
    val task = RdTask<LiveProperties?>()
    task.set(properties)
    return task
}

/**
 * @suppress
 */
fun XValueGroup.createValueGroupModel(session: ClientProjectSession, process: XDebugProcess): ValueGroupModel {
    // A null icon becomes a null icon model.
    val model = ValueGroupModel(
        icon?.toModel(),
        isAutoExpand,
        isRestoreExpansion,
        separator,
        comment,
        name
    )

    // Unlike values, groups answer only the non-live children endpoint.
    model.computeChildren.set { _, _ ->
        computeChildrenAsync(session, process)
    }

    return model
}
