package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.keymap.impl.KeymapImpl

/** A keymap the controller sent: its name, its XML and the (already converted) parent keymap. */
class RemoteKeymapImpl(name: String, val xmlText: String, parent: KeymapImpl) : KeymapImpl(name, parent)
