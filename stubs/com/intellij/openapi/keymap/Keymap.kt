// Stand-in for the host platform: a keymap, a scheme of shortcuts.
package com.intellij.openapi.keymap

import com.intellij.openapi.options.Scheme

interface Keymap : Scheme
