/*
 * Drives a debug session on a booted host through its protocol models, as the controller would see
 * them. A session is paused in test frames whose locals are Value trees. The tests then start
 * protocol calls on the published suspend context, stacks, frames and values, and wait until each
 * model or handler appears. The tests cover ids for stacks and frames, clearing on a step, and
 * error replies on the EDT. They also cover local ordering and lazy children, full values,
 * markers, and evaluation through interceptors or the frame's evaluator. tearDown stops debug
 * sessions on the EDT and disposes registered extensions before ending the session.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.ui.FileColorManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.ExpressionInfo
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XSuspendContext.XExecutionStackContainer
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.codeWithMe.model.ExecutionStackModel
import com.jetbrains.codeWithMe.model.FullValueStartEvalCallResult
import com.jetbrains.codeWithMe.model.StackFrameModel
import com.jetbrains.codeWithMe.model.ValueGroupModel
import com.jetbrains.codeWithMe.model.ValueModel
import com.jetbrains.codeWithMe.model.ValuePropertiesModel
import com.jetbrains.codeWithMe.model.clientPermissionsModel
import com.jetbrains.ide.model.uiautomation.BeColor
import com.jetbrains.rd.ide.model.ComputeFramesArg
import com.jetbrains.rd.ide.model.EvaluateArgBase
import com.jetbrains.rd.ide.model.ExpressionInfoAtOffsetArg
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.StepOverActionModel
import com.jetbrains.rd.ide.model.ValuePresentationPart
import com.jetbrains.rd.ide.model.ValuePresentationPartKind
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.waitFor
import java.awt.Color
import java.awt.EventQueue
import java.awt.Font
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DebuggerFramesTest {
  private val booted = bootHost()
  private val project = booted.project
  /**
   * The controller's project-level session, whose debugger models the tests read.
   */
  private val controller: ClientProjectSession = ClientSessionsManager.getProjectSession(project, booted.session.clientId)!!
  /**
   * Extensions registered during a test are tied to this, so disposing it in tearDown unregisters
   * them.
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    // Sessions are stopped on the EDT before the extensions and the host session go away.
    onEdt { XDebuggerManager.getInstance(project).debugSessions.forEach { it.stop() } }
    Disposer.dispose(disposable)
    booted.sessionLifetime.terminate()
  }

  /** A value showing [parts] (kind name to text), with [children] and a full value (or error). */
  class Value(private val parts: List<Pair<String, String>>, private val children: XValueChildrenList = XValueChildrenList(),
              private val fullValue: String? = null, private val nextChildren: XValueChildrenList? = null) : XValue() {
    /**
     * Each part is rendered by its kind name, and any unknown kind is rendered as an error. The
     * node is marked as having children only when the children list is non-empty.
     */
    override fun computePresentation(node: XValueNode, place: XValuePlace) {
      node.setPresentation(null, object : XValuePresentation() {
        override val type = "T"
        override fun renderValue(renderer: XValueTextRenderer) = parts.forEach { (kind, text) ->
          when (kind) {
            "number" -> renderer.renderNumericValue(text)
            "string" -> renderer.renderStringValue(text, null, 3)
            "comment" -> renderer.renderComment(text)
            else -> renderer.renderError(text)
          }
        }
      }, children.size() > 0)
      // With a full value, evaluation answers it; without one, it fails with "gone", which the
      // test later reads back as the error text.
      node.setFullValueEvaluator(object : XFullValueEvaluator() {
        override fun startEvaluation(callback: XFullValueEvaluationCallback) =
          if (fullValue != null) callback.evaluated(fullValue, Font.getFont("Dialog")) else callback.errorOccurred("gone")
      })
    }

    override fun computeChildren(node: XCompositeNode) {
      node.addChildren(children, true)
      // Reports one more child available, and adds nextChildren only when the client asks for
      // them.
      if (nextChildren != null) node.tooManyChildren(1) { node.addChildren(nextChildren, true) }
    }
  }

  private class Group(name: String) : XValueGroup(name)

  /**
   * Top group first, then the named values in order, then the bottom group, which is the order the
   * locals test expects back.
   */
  private fun list(vararg values: Pair<String, XValue>, top: String? = null, bottom: String? = null) = XValueChildrenList().apply {
    top?.let { addTopGroup(Group(it)) }
    values.forEach { (name, value) -> add(name, value) }
    bottom?.let { addBottomGroup(Group(it)) }
  }

  /**
   * Evaluation answers a value whose single number part is the expression's length. Expression
   * info spans two characters from the offset, so offset 4 gives the range 4 to 6.
   */
  private val evaluator = object : XDebuggerEvaluator() {
    override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) =
      callback.evaluated(Value(listOf("number" to expression.length.toString())))
    override fun getExpressionInfoAtOffsetAsync(project: Project, document: com.intellij.openapi.editor.Document, offset: Int, sideEffectsAllowed: Boolean): Promise<ExpressionInfo?> =
      Promises.resolvedPromise(ExpressionInfo(TextRange(offset, offset + 2)))
  }

  /** Pauses a session in [frames] and gives the client's suspend context's active stack. */
  private fun pause(vararg frames: Frame): Pair<XDebugSessionImpl, ExecutionStackModel> {
    val session = startSession(project)
    // Waits for the session to be published before pausing it, so the session model at index 0
    // exists.
    waitFor { controller.debugger().sessions.size == 1 }
    // positionReached is called on the EDT, using the first frame's position as the stop position.
    onEdt { session.positionReached(Context(*frames), frames.first().sourcePosition) }
    val sessionModel = controller.debugger().sessions[0]
    waitFor { sessionModel.suspendContext.value != null }
    return session to sessionModel.suspendContext.value!!.activeExecutionStack!!
  }

  private fun properties(value: ValueModel): ValuePropertiesModel {
    // The live call is started only after the host has set its handler, and its value is then
    // waited for, because it fills in asynchronously.
    waitFor { value.computeObjectPropertiesLive.handler != null }
    val live = value.computeObjectPropertiesLive.start(Unit).await()!!
    waitFor { live.value.valueOrNull != null }
    return live.value.value as ValuePropertiesModel
  }

  @Test
  fun `pausing publishes the stacks and frames, in batches with ids from one counter, a step clears them until the next stop, whose stack error is answered on the EDT`() {
    // Colouring the test file red lets the frame presentation's background be checked.
    FileColorManager.getInstance(project).setFileColor(file, Color.RED)
    val (session, stack) = pause(Frame(3), Frame(8))
    val top = stack.topFrame!!
    // The stack and the top frame take ids from one counter: stack 0, top frame 1.
    assertEquals(listOf(0, 1), listOf(stack.id, top.id))
    assertEquals("frame 3", top.presentation.text.parts.single().text)
    assertEquals(BeColor(Color.RED.rgb), top.presentation.backgroundColor)
    assertEquals(3, top.sourcePosition?.line)
    // Frames from index 0 come back as ids 1 and 2, so the top frame keeps its id and the next
    // frame takes the next number.
    val frames = stack.computeFrames.start(ComputeFramesArg(0)).await().map { (it as StackFrameModel).id }
    assertEquals(listOf(1, 2), frames)
    val suspendContext = controller.debugger().sessions[0].suspendContext.value!!
    assertEquals(listOf(0), suspendContext.computeExecutionStacks.start(Unit).await().map { (it as ExecutionStackModel).id })
    // A step over clears the suspend context until the session stops again.
    onEdt { controller.debugger().sessions[0].debuggerAction.fire(StepOverActionModel()) }
    waitFor { controller.debugger().sessions[0].suspendContext.value == null }
    // The gate holds back the stack error until the call below has been started and its result
    // advised.
    val gate = CountDownLatch(1)
    onEdt { session.positionReached(object : XSuspendContext() {
      override val activeExecutionStack = Stack(listOf(Frame(4)))
      // The error is raised on a background thread, so the reply has to be moved to the EDT by the
      // host.
      override fun computeExecutionStacks(container: XExecutionStackContainer) { thread { gate.await(); container.errorOccurred("lost") } }
    }, null) }
    waitFor { controller.debugger().sessions[0].suspendContext.value?.activeExecutionStack?.topFrame?.sourcePosition?.line == 4 }
    var answeredOnEdt = false
    val failed = onEdt {
      controller.debugger().sessions[0].suspendContext.value!!.computeExecutionStacks.start(Unit)
        .apply { result.advise(booted.sessionLifetime) { answeredOnEdt = EventQueue.isDispatchThread() } }
    }
    // Releasing the gate lets the background thread report "lost".
    gate.countDown()
    assertEquals("lost", failed.fault())
    // The answer arrived on the dispatch thread, although the error came from another thread.
    assertTrue(answeredOnEdt)
  }

  @Test
  fun `locals come in order, with presentation parts by kind, live children and more on request`() {
    // One child, x, is given at once, and y is given only when the client asks for more.
    val more = Value(listOf("number" to "1"), children = list("x" to Value(emptyList())), nextChildren = list("y" to Value(emptyList())))
    val (_, stack) = pause(Frame(3, list("a" to more, "b" to Value(listOf("string" to "abcdef", "comment" to "c")), top = "Statics", bottom = "Return")))
    val locals = stack.topFrame!!.computeLocals.start(Unit).await()!!
    // Groups and values come back in the order list built them: top group, a, b, bottom group.
    assertEquals(listOf("Statics", "a", "b", "Return"), locals.map { (it as? ValueGroupModel)?.name ?: (it as ValueModel).name })

    val b = locals[2] as ValueModel
    // String and comment parts keep their order and map to the matching presentation kinds.
    assertEquals(listOf(ValuePresentationPart("abcdef", ValuePresentationPartKind.String), ValuePresentationPart("c", ValuePresentationPartKind.Comment)), properties(b).value)
    assertEquals("T", properties(b).type)

    val a = locals[1] as ValueModel
    waitFor { a.computeChildrenLive.handler != null }
    val live = a.computeChildrenLive.start(Unit).await()
    // Before asking for more, a has exactly one child and reports one more available.
    waitFor { live.children.size == 1 && live.tooManyChildren.valueOrNull == 1 }
    live.getNextChildren.fire(Unit)
    waitFor { live.children.size == 2 }
    // Each child entry wraps a single value model, so the names are read through it.
    assertEquals(listOf("x", "y"), live.children.map { (it.children.single() as ValueModel).name })
  }

  @Test
  fun `values answer set value and editor text with a fault when not modifiable, full values, and markers`() {
    val va = Value(listOf("number" to "1"), fullValue = "1234")
    val vb = Value(emptyList())
    val (session, stack) = pause(Frame(3, list("a" to va, "b" to vb)))
    val (a, b) = stack.topFrame!!.computeLocals.start(Unit).await()!!.map { it as ValueModel }
    waitFor { a.setValue.handler != null }
    // Value defines no modifier, so both setting a value and asking for its editor text fail with
    // "not modifiable".
    assertTrue(a.setValue.start("2").fault()!!.contains("not modifiable"))
    assertTrue(a.getInitialValueEditorText.start(Unit).fault()!!.contains("not modifiable"))

    assertNull(properties(a).marker)
    // b's properties are computed as well, before waiting for both full value evaluators.
    properties(b)
    waitFor { a.fullValueEvaluator.value != null && b.fullValueEvaluator.value != null }
    assertEquals(FullValueStartEvalCallResult("1234", null), a.fullValueEvaluator.value!!.startEvaluation.start(Unit).await())
    // b has no full value, so the result carries the error "gone" and no text.
    assertEquals(FullValueStartEvalCallResult(null, "gone"), b.fullValueEvaluator.value!!.startEvaluation.start(Unit).await())

    val markers = BackendValueMarkersManager.getInstance(controller)
    val process = session.debugProcess
    // Marking a with 5 gives it marker 5, and a marked value cannot be marked again.
    a.markValue.start(5).await()
    assertEquals(5 to false, markers.getMarker(process, va) to markers.canMark(process, va))
    // Marking b with the same 5 moves the marker off a.
    b.markValue.start(5).await()
    assertNull(markers.getMarker(process, va))
    // Unmarking with 4 leaves b's marker 5 in place; only the matching marker is removed.
    b.unmarkValue.start(4).await()
    assertEquals(5, markers.getMarker(process, vb))
    b.unmarkValue.start(5).await()
    assertNull(markers.getMarker(process, vb))
  }

  @Test
  fun `evaluation goes to the first applicable interceptor, else the frame's evaluator, and needs file write access`() {
    // Registered under the test's disposable, the interceptor claims only expressions that start
    // with "$".
    ExtensionPointImpl.of<EvaluateInterceptor>("com.intellij.rdserver.evaluateInterceptor").registerExtension(object : EvaluateInterceptor {
      override fun isApplicable(arg: EvaluateArgBase, debuggerEvaluator: XDebuggerEvaluator) = arg.expression.startsWith("$")
      override fun evaluate(arg: EvaluateArgBase, callback: XDebuggerEvaluator.XEvaluationCallback, debuggerEvaluator: XDebuggerEvaluator, session: ClientProjectSession) =
        callback.errorOccurred("intercepted")
    }, disposable)
    val (_, stack) = pause(Frame(3, evaluator0 = evaluator))
    val frame = stack.topFrame!!
    // An expression the interceptor does not claim goes to the frame's evaluator, and the result
    // model's name is the expression text.
    assertEquals("x + 1", (frame.evaluateExpression.start(EvaluateArgBase("x + 1")).await() as ValueModel).name)
    assertEquals("intercepted", frame.evaluateExpression.start(EvaluateArgBase("\$x")).fault())

    // The document is bound to the controller's app session only to get an id that expression info
    // requests can refer to.
    val documentId = BackendDocumentHost.getInstance(controller.appSession).bindDocument(DocumentImpl("val x = 1")).documentId
    // Offset 4 goes through the evaluator's two-character rule and gives the range 4 to 6.
    assertEquals(RdTextRange(4, 6), frame.getExpressionInfoAtOffset.start(ExpressionInfoAtOffsetArg(documentId, 4, false)).await())

    // Once file write access is revoked, both evaluation and expression info answer with a fault.
    controller.appSession.protocol.clientPermissionsModel.fileWriteAccess.set(false)
    assertTrue(frame.evaluateExpression.start(EvaluateArgBase("x")).fault() != null)
    assertTrue(frame.getExpressionInfoAtOffset.start(ExpressionInfoAtOffsetArg(documentId, 4, false)).fault() != null)
  }
}
