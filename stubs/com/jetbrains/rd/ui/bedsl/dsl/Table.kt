// Stand-in for the protocol library's control DSL: a single-selection table with a toolbar, whose
// lines follow the items (each built for as long as its item stays), validated text boxes, rich
// text and margins.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeRichTextControl
import com.jetbrains.ide.model.uiautomation.BeTableActionButton
import com.jetbrains.ide.model.uiautomation.BeTableWithToolbar
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMargins
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.util.TreeConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ViewableList

enum class BeTableAction { ADD, REMOVE }

class ListNodeProperties

class TableInit(private val table: BeTableWithToolbar, private val lifetime: Lifetime) {
  fun addItem(control: BeControl) { table.toolbar.add(control) }

  fun buttonWithAction(action: BeTableAction, handler: (Int) -> Unit) {
    table.toolbar.add(BeTableActionButton(action.name).also { it.pressed.advise(lifetime, handler) })
  }
}

fun BeTableWithToolbar.init(action: TableInit.() -> Unit): BeTableWithToolbar = apply { TableInit(this, lifetime).action() }

fun <T : Any> singleSelectionTableWithToolbar(
  selectedItemProperty: IProperty<T?>,
  allItems: ViewableList<T>,
  lifetime: Lifetime,
  configuration: TreeConfiguration,
  line: (Lifetime, T, ListNodeProperties) -> List<BeControl>,
): BeTableWithToolbar {
  // Only the column headers and emptyOverride reach the table. Column size and alignment, showRoot
  // and showHeaders are dropped in this stub, while the library lays the table out by them.
  val table = BeTableWithToolbar(configuration.columns.map { it.header }, configuration.settings.emptyOverride)
  table.lifetime = lifetime
  val lineLifetimes = ArrayList<LifetimeDefinition>()
  allItems.advise(lifetime) { event ->
    when (event) {
      is ViewableList.Event.Add -> {
        val itemLifetime = lifetime.createNested().also { lineLifetimes.add(event.index, it) }
        table.lines.add(event.index, line(itemLifetime, event.newValue, ListNodeProperties()))
      }
      is ViewableList.Event.Remove -> {
        lineLifetimes.removeAt(event.index).terminate()
        table.lines.removeAt(event.index)
        if (selectedItemProperty.value == event.oldValue) selectedItemProperty.set(null)
      }
    }
  }
  return table
}

/** Validates the text box's text with [validator] each time it changes while [lifetime] lives. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, validator: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.change.advise(lifetime) { validator(it).let { r -> validationResult.set(BeValidationResult(r.baseState, r.description)) } }
}

fun richText(text: BeRichText): BeRichTextControl = BeRichTextControl(false).also { it.text.set(text) }

fun BeControl.withMargin(margins: BeMargins) = BeMargin(this, margins.left, margins.top, margins.right, margins.bottom)
