// Stand-in for the protocol library's control builders: buttons. Pressing the button in the
// client calls the action for as long as the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

fun BeControl.button(lifetime: Lifetime, style: BeButtonStyle = BeButtonStyle.DEFAULT, action: () -> Unit): BeButton =
  BeButton(this, style).also { it.pressed.advise(lifetime) { action() } }
