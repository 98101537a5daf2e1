// Stand-in for the protocol library's control builders: a link the client opens at its URL.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url)
