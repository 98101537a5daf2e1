/*
 * Adapts the debugger's XValueNode callbacks into protocol model updates for one client session.
 * Both setPresentation overloads turn the presentation into a list of typed text parts and pass it
 * to finishTask. finishTask adds marker state from BackendValueMarkersManager and publishes a
 * ValuePropertiesModel to `property`. setFullValueEvaluator wraps the platform evaluator in a
 * FullValueEvaluator whose startEvaluation handler returns an RdTask, which the platform callback
 * completes. Every write to the shared models is queued with application.invokeLater under the
 * session's client id, so it happens later on the UI thread rather than inside the callback.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.util.application
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.jetbrains.codeWithMe.model.FullValueEvaluator
import com.jetbrains.codeWithMe.model.FullValueStartEvalCallResult
import com.jetbrains.codeWithMe.model.ValueModel
import com.jetbrains.codeWithMe.model.ValuePropertiesModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValuePresentationPart
import com.jetbrains.rd.ide.model.ValuePresentationPartKind
import com.jetbrains.rd.ide.model.ValuePropertiesModelBase
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.reactive.IOptProperty
import java.awt.Font
import javax.swing.Icon

internal class ClientValueNode(
  val session: ClientProjectSession,
  val xValue: XValue,
  val process: XDebugProcess,
  val property: IOptProperty<ValuePropertiesModelBase>,
  private val model: ValueModel,
) : XValueNode {

  /**
   * Builds the model from the icon, type and parts, turning a null type into an empty string. The
   * marker and canBeMarked values are read at call time for this process and value.
   */
  private fun finishTask(icon: Icon?, type: String?, value: List<ValuePresentationPart>, hasChildren: Boolean) {
    val markersManager = BackendValueMarkersManager.getInstance(session)
    val propertiesModel = ValuePropertiesModel(
      iconRef = icon?.toModel(),
      marker = markersManager.getMarker(process, xValue),
      canBeMarked = markersManager.canMark(process, xValue),
      type = type ?: "",
      value = value,
      hasChildren = hasChildren)

    // invokeLater is called while this session's client id is current, and the property is set
    // only when the queued runnable executes.
    ClientId.withClientId(session.clientId) {
      application.invokeLater {
        property.set(propertiesModel)
      }
    }
  }

  /**
   * A plain string becomes a single Default part, so "42" gives one part ("42", Default).
   */
  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
    finishTask(icon, type, listOf(ValuePresentationPart(value, ValuePresentationPartKind.Default)), hasChildren)
  }

  /**
   * The presentation pushes its text through the renderer below, and each callback appends one
   * part with its kind. The list therefore keeps rendering order, and the type shown is the
   * presentation's own.
   */
  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    val valueList = mutableListOf<ValuePresentationPart>()
    presentation.renderValue(object : XValuePresentation.XValueTextRenderer {
      override fun renderValue(value: String) {
        valueList.add(ValuePresentationPart(value, ValuePresentationPartKind.Default))
      }

      override fun renderStringValue(value: String) {
        valueList.add(ValuePresentationPart(value, ValuePresentationPartKind.String))
      }

      override fun renderNumericValue(value: String) {
        valueList.add(ValuePresentationPart(value, ValuePresentationPartKind.Numerical))
      }

      override fun renderKeywordValue(value: String) {
        valueList.add(ValuePresentationPart(value, ValuePresentationPartKind.Keyword))
      }

      override fun renderComment(comment: String) {
        valueList.add(ValuePresentationPart(comment, ValuePresentationPartKind.Comment))
      }

      override fun renderSpecialSymbol(symbol: String) {
        valueList.add(ValuePresentationPart(symbol, ValuePresentationPartKind.SpecialSymbol))
      }

      override fun renderError(error: String) {
        valueList.add(ValuePresentationPart(error, ValuePresentationPartKind.Error))
      }

      // These overloads carry a highlighting key, extra characters or a length limit. They drop
      // those extras and reuse the simpler method's kind.
      override fun renderValue(value: String, key: TextAttributesKey) {
        renderValue(value)
      }

      override fun renderStringValue(value: String, additionalSpecialCharsToHighlight: String?, maxLength: Int) {
        renderStringValue(value)
      }
    })
    finishTask(icon, presentation.type, valueList, hasChildren)
  }

  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {
    // The link text and popup flag are copied now, but the evaluation itself runs only when a
    // client calls startEvaluation.
    val evaluator = FullValueEvaluator(fullValueEvaluator.linkText, fullValueEvaluator.isShowValuePopup)
    // Each call creates a fresh RdTask and returns it at once. evaluated completes it with the
    // text and drops the font, while errorOccurred completes it with only the message.
    evaluator.startEvaluation.set { _, _ ->
      val resultTask = RdTask<FullValueStartEvalCallResult>()
      fullValueEvaluator.startEvaluation(object : XFullValueEvaluator.XFullValueEvaluationCallback {
        override fun evaluated(fullValue: String, font: Font?) {
          resultTask.set(FullValueStartEvalCallResult(fullValue, null))
        }

        override fun errorOccurred(errorMessage: String) {
          resultTask.set(FullValueStartEvalCallResult(null, errorMessage))
        }
      })
      resultTask
    }
    // As in finishTask, the evaluator is put on the model through invokeLater under the session's
    // client id.
    ClientId.withClientId(session.clientId) {
      application.invokeLater {
        model.fullValueEvaluator.set(evaluator)
      }
    }
  }
}
