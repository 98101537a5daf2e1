// Stand-in for the host platform: the text of a file being edited.
package com.intellij.openapi.editor

interface Document {
  val text: String
}
