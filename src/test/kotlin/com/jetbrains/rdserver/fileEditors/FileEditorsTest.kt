package com.jetbrains.rdserver.fileEditors

import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import com.jetbrains.rd.ide.model.RdEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.status.ClientWidgetPresentationDataContext
import com.jetbrains.rdserver.status.widgetId
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.waitFor
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FileEditorsTest : ClientFiles() {
  private val host = BackendFileEditorHost.getInstance(projectSession)
  private val collector = BackendFileEditorDiagnosticsCollector.getInstance(booted.project)

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `a client's composite binds its file and editors and is listed until disposed`() {
    val file = LightVirtualFile("a.txt")
    val composite = open(file)
    val compositeId = composite.compositeId!!
    val editorId = RdFileEditorId(compositeId, "text")
    val composites = projectSession.protocolModel.fileEditorsModel.composites
    assertEquals(RdEditorCompositeModel(file.bind(booted.session)!!, compositeId, listOf(editorId)), composites[compositeId])
    assertSame(editorOf(composite), host.getEditor(editorId))
    assertEquals(editorId, BackendFileEditorHost.getFileEditorId(editorOf(composite)))
    assertEquals(listOf(OpenedCompositeInformation("EditorComposite(file=a.txt)", "unknown", compositeId)), collector.getOpenedComposites())

    manager.closeFile(file)
    assertEquals(emptyList<OpenedCompositeInformation>(), collector.getOpenedComposites())
    assertNull(composites[compositeId])
    assertNull(host.getEditor(editorId))
  }

  @Test
  fun `the status bar context follows the client's selected editor`() {
    val scope = CoroutineScope(Dispatchers.Default)
    val context = ClientWidgetPresentationDataContext(projectSession, scope)
    assertNull(context.currentFileEditor.value)
    val a = LightVirtualFile("a.txt")
    val b = LightVirtualFile("b.txt")
    val editorA = editorOf(open(a))
    waitFor { context.currentFileEditor.value === editorA }
    val editorB = editorOf(open(b))
    waitFor { context.currentFileEditor.value === editorB }
    manager.closeFile(b)
    waitFor { context.currentFileEditor.value === editorA }
    manager.closeFile(a)
    waitFor { context.currentFileEditor.value == null }
    scope.cancel()

    val component = JPanel()
    assertNull(component.widgetId)
    component.widgetId = "position"
    assertEquals("position", component.widgetId)
  }
}
