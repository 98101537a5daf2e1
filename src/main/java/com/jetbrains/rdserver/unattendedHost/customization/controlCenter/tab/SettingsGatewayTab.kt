/*
 * Builds the control center's settings tab, where the user can view and change the backend's
 * maximum heap size and optionally restart the application. The text box is bound to a property
 * held by the tab object, so an edited value outlives each rebuilt control. Both buttons read that
 * property and pass it through validation before anything is written. The restart button saves
 * first and then restarts.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontSize
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextSize
import com.jetbrains.rd.ui.bindable.views.utils.wrapToHtmlWrap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.richText
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.diagnostics.BackendOptionsManipulator
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider

class SettingsGatewayTab : GatewayControlCenterTabProvider {
  val id = "SettingsGatewayTab"

  override val title: String = SplitBackendBundle.message("backend.control.center.settings.tab")

  /**
   * Starts empty so that the first getControl call fills it with the backend's current value.
   */
  private val xmxProperty = Property("")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {

    // Loads only while blank, so rebuilding the tab does not overwrite a value the user has typed
    // but not saved.
    if (xmxProperty.value.isBlank())
      xmxProperty.set(BackendOptionsManipulator.readCurrentXmxValue().toString())

    return verticalGrid {
      row {
        // With horizontal scrolling disabled, the wrapped multiline definition text flows down
        // instead of across.
        scrollablePanel(horizontalPolicy = BeScrollbarPolicy.NONE) {
          label(SplitBackendBundle.message("backend.control.center.maximum.heap.size.definition").wrapToHtmlWrap(), multiline = true)
        }
      }

      row {
        horizontalGrid {
          column {
            label(SplitBackendBundle.message("backend.control.center.maximum.heap.size"))
          }
          column {
            textBox(xmxProperty, lifetime)
          }
          column {
            label(SplitBackendBundle.message("backend.control.center.heap"))
          }
        }.withMargin(top = 20, bottom = 10)
      }

      row {
        richText(false).apply {
          text.set(richText {
            append(SplitBackendBundle.message("backend.control.center.heap.size.tip"),
                   SimpleTextAttributes.GRAYED_ATTRIBUTES)
          })
        }.withCustomTextSize(BeFontSize.SMALLER)
      }

      row {
        horizontalGrid {
          column {
            button(SplitBackendBundle.message("backend.control.center.save"), lifetime) {
              changeXmx(xmxProperty.value)
            }
          }
          column {
            button(SplitBackendBundle.message("backend.control.center.save.and.restart"), lifetime) {
              // Saves before restarting so the new value is written before the application goes
              // down. An invalid value is skipped without notice, but the restart still happens.
              changeXmx(xmxProperty.value)
              restartIfPossible()
            }
          }
        }
      }
    }.withMargin(25, 25, 25, 25)
  }

  internal fun changeXmx(newValue: String) {
    if (isValidValue(newValue))
      BackendOptionsManipulator.setXmxValue(newValue.toInt())
  }

  private fun isValidValue(newValue: String): Boolean {
    val value = newValue.toIntOrNull()
    // Accepts whole numbers of 200 or more. For example, "512" passes, while "150", "abc", "" and
    // numbers outside Int range fail.
    return value != null && value >= 200
  }

  internal fun restartIfPossible() {
    val app = ApplicationManager.getApplication() as ApplicationEx
    // If the application cannot restart itself, the call does nothing.
    if (app.isRestartCapable) {
      // Passing true marks the exit as already confirmed.
      app.restart(true)
    }
  }
}
