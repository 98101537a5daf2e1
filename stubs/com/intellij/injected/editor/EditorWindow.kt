// Stand-in for the host platform: an editor over an injected fragment, backed by its host editor.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Editor

interface EditorWindow : Editor {
  val delegate: Editor
}
