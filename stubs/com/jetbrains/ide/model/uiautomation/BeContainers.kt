// Stand-in for the protocol models: containers and text controls of the client's UI (grids,
// tabs, margins, scrollable and collapsible panels, headers, rich text, text boxes, icons).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeSizingType { Fit, Fill }
enum class HeaderStyle { REGULAR, BOLD }
enum class BeScrollbarPolicy { NONE, VERTICAL, HORIZONTAL }
enum class BeCommonBehavior { TABLE_DUPLICATE, DIALOG_CANCEL_BUTTON, DIALOG_ACCEPT_BUTTON }
enum class BeFontSize { NORMAL, SMALLER }

data class BeTextPart(val text: String, val foreground: BeColor?, val style: Int)
data class BeRichText(val parts: List<BeTextPart>) {
  val text: String get() = parts.joinToString("") { it.text }
}
class BeEmptyText(val text: BeRichText)

/** Rows (vertical) or columns of controls; [columns] describes a span grid's columns. */
class BeGrid(val vertical: Boolean, val columns: String = "") : BeControl() {
  val items = Property<List<BeControl>>(emptyList())
}
class BeTabbedControl(val tabs: List<BeTab>, val emptyText: BeEmptyText) : BeControl()
class BeMargin(val content: BeControl, val left: Int, val top: Int, val right: Int, val bottom: Int) : BeControl()
class BeScrollablePanel(val content: BeControl, val verticalPolicy: BeScrollbarPolicy, val horizontalPolicy: BeScrollbarPolicy) : BeControl()
class BeCollapsiblePanel(val content: BeControl, val title: String, val expanded: Boolean) : BeControl()
class BeHeader(val text: String, val icon: BeIcon?, val style: HeaderStyle) : BeControl()
class BeSpacer : BeControl()
class BeIconControl : BeControl() {
  val icon = Property<BeIcon?>(null)
}
class BeRichTextControl(val multiline: Boolean) : BeControl() {
  val text = Property<BeRichText?>(null)
  val fontSize = Property(BeFontSize.NORMAL)
}
/** A text box editing [text] (shared with the caller). */
class BeTextBox(val text: IProperty<String>, val readonly: Boolean) : BeControlWithValidation()
class BeExtensionButtonBox(val content: BeControl, val button: BeButton) : BeControl()
class BeTextBoxSettings {
  val readonly = Property(false)
}
class BeTextControl(val settings: BeTextBoxSettings) : BeControl() {
  val text = Property("")
}
class BeTextControlWithLanguage(val projectId: String, val textControl: BeTextControl, val language: RdLanguage, val label: String?, val unveilButton: Boolean) : BeControl()
