// Stand-in for the protocol library's control DSL: grids (rows, columns, span grid rows), tabs,
// margins, scrollable panels, headers, spacers, icons, rich text and text boxes.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

open class GridBuilder {
  val children = ArrayList<BeControl>()
}

class VerticalGridBuilder : GridBuilder() {
  fun row(init: () -> BeControl) { children.add(init()) }
  /**
   * The sizing argument is ignored in this stub, and the row is added as a bare control. The
   * library keeps each row's sizing for the grid's layout.
   */
  fun row(sizing: BeSizingType, init: () -> BeControl) { children.add(init()) }
}

class HorizontalGridBuilder : GridBuilder() {
  /**
   * The sizing is ignored here as well, unlike the library, which sizes each column by it.
   */
  fun column(sizing: BeSizingType = BeSizingType.Fit, init: () -> BeControl) { children.add(init()) }
}

/** A grid whose rows are built child by child: a new row, or a further cell of the last one. */
class SpanGridBuilder : GridBuilder() {
  val rows = ArrayList<MutableList<BeControl>>()
  fun newRowChild(width: BeSizingType, height: BeSizingType, span: Int, stretch: Boolean, init: () -> BeControl) {
    rows.add(mutableListOf(init().also { children.add(it) }))
  }
  fun existingRowChild(width: BeSizingType, span: Int, stretch: Boolean, init: () -> BeControl) {
    rows.last().add(init().also { children.add(it) })
  }
}

class TabbedControlBuilder {
  val tabs = ArrayList<BeTab>()
  fun tab(title: String, init: () -> BeControl) { tabs.add(BeTab(title, null, init())) }
}

private fun grid(vertical: Boolean, builder: GridBuilder, columns: String = "") = BeGrid(vertical, columns).also { it.items.set(builder.children.toList()) }

fun verticalGrid(init: VerticalGridBuilder.() -> Unit): BeGrid = grid(true, VerticalGridBuilder().apply(init))
fun verticalGrid(columns: String, init: SpanGridBuilder.() -> Unit): BeGrid = grid(true, SpanGridBuilder().apply(init), columns)
fun horizontalGrid(init: HorizontalGridBuilder.() -> Unit): BeGrid = grid(false, HorizontalGridBuilder().apply(init))

/** Makes [element] the only content of the grid. */
fun BeGrid.setElement(element: BeControl) = items.set(listOf(element))

/**
 * The lifetime is ignored in this stub.
 */
fun tabbedControl(lifetime: Lifetime, emptyText: BeEmptyText, init: TabbedControlBuilder.() -> Unit) =
  BeTabbedControl(TabbedControlBuilder().apply(init).tabs, emptyText)

@JvmName("marginAround") fun withMargin(control: BeControl, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) = BeMargin(control, left, top, right, bottom)
fun BeControl.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) = BeMargin(this, left, top, right, bottom)

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy = BeScrollbarPolicy.VERTICAL, horizontalPolicy: BeScrollbarPolicy = BeScrollbarPolicy.NONE, init: () -> BeControl) =
  BeScrollablePanel(init(), scrollbarPolicy, horizontalPolicy)

fun header(text: String, icon: BeIcon?, style: HeaderStyle) = BeHeader(text, icon, style)
fun spacer() = BeSpacer()

/** An icon control following [icon] for the lifetime. */
fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>) = BeIconControl().also { c -> icon.advise(lifetime) { c.icon.set(it.toModel()) } }

fun richText(multiline: Boolean) = BeRichTextControl(multiline)
fun BeControl.withCustomTextSize(size: BeFontSize): BeControl = apply { (this as? BeRichTextControl)?.fontSize?.set(size) }

/**
 * The lifetime is ignored here, and the text box is built directly on the given property.
 */
fun textBox(text: IProperty<String>, lifetime: Lifetime, readonly: Boolean = false) = BeTextBox(text, readonly)
fun withRightExtensionButton(control: BeControl, button: BeButton) = BeExtensionButtonBox(control, button)
