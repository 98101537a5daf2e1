package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.jetbrains.rd.util.lifetime.Lifetime

/** A second editor over the editor's document, made for the session's client and released when the lifetime ends. */
fun copyEditor(session: ClientAppSession, editor: Editor, lifetime: Lifetime): Editor {
  val copy = ClientId.withClientId(session.clientId) { EditorFactory.getInstance().createEditor(editor.document, editor.project) }
  lifetime.onTermination { EditorFactory.getInstance().releaseEditor(copy) }
  return copy
}
