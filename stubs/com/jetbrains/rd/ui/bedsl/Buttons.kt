// Stand-in for the protocol library's control builders: buttons with a text or an icon, and
// buttons with a predefined behaviour. Pressing one in the client calls the action while the
// lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeCommonBehavior
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeIconControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.Lifetime

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeLabel(text).button(lifetime, action = action)

fun button(icon: BeIcon, lifetime: Lifetime, text: String, controlId: String = "", action: () -> Unit): BeButton =
  BeIconControl().also { it.icon.set(icon); it.tooltip.set(text) }.button(lifetime, action = action).also { it.controlId.set(controlId) }

fun predefinedBehaviorButton(text: String, lifetime: Lifetime, behavior: BeCommonBehavior, action: () -> Unit): BeButton =
  BeLabel(text).button(lifetime, BeButtonStyle.NO_BORDER, action)
