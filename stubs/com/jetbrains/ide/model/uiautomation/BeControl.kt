// Stand-in for the protocol models: the client's UI controls (BeControl and its kinds). Each is a
// plain class whose fields are reactive values that the client reads and drives.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

open class BeControl {
  val controlId = Property("")
  val enabled = Property(true)
  val visible = Property(true)
  val tooltip = Property<String?>(null)
  /** Mouse clicks made on the control in the client, with their click count. */
  val click = Signal<Int>()
}

data class BeColor(val rgb: Int)

data class BeIcon(val id: String)

data class BeBorder(val top: Int, val left: Int, val bottom: Int, val right: Int)

data class BeBorderModifier(val border: BeBorder)

class BeLabel(text: String, val multiline: Boolean = false) : BeControl() {
  val text = Property(text)
}

enum class BeButtonStyle { DEFAULT, NO_BORDER }

/** A button showing [content]; the client fires [pressed] when it is pressed. */
class BeButton(val content: BeControl, val style: BeButtonStyle) : BeControl() {
  val pressed = Signal<Unit>()
}

class BePanel(val children: List<BeControl>) : BeControl()

/** A component projected to the client as a picture of the host window registered under [luxId]. */
open class BeneluxView(val luxId: Int) : BeControl()

/** A tab of a tool window shown by the client, with its title, icon and content control. */
class BeTab(title: String, val icon: BeIcon?, val content: BeControl) : BeControl() {
  val title = Property(title)
}

/** The debug tool window of a project projected under [luxId]. */
class BeneluxDebugToolwindowView(val projectId: String, luxId: Int) : BeneluxView(luxId)
