/*
 * Checks that the SelectedFile widget text in the host session's status bar model follows the file
 * selected in that session's editors. When the selected file is closed, the text falls back to the
 * remaining open file. The connected guest's model gets no such entry.
 */
package com.jetbrains.rdserver.status

import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rdserver.bootHost
import com.jetbrains.rdserver.connectGuest
import com.jetbrains.rdserver.filesOf
import com.jetbrains.rdserver.modelOf
import com.jetbrains.rdserver.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendStatusBarHostTest {
  private val booted = bootHost()
  private val guest = booted.connectGuest()

  @AfterEach
  fun tearDown() = booted.sessionLifetime.terminate()

  @Test
  fun `a client's status bar shows the host widget's text for its selected file`() {
    val texts = booted.modelOf(booted.session).statusBarModel.widgetTexts
    val a = LightVirtualFile("a.txt")
    // Opening with focus true makes a.txt the selected file, and waitFor polls until the model
    // catches up.
    booted.filesOf(booted.session) { openFile(a, true) }
    waitFor { texts["SelectedFile"] == "a.txt" }
    booted.filesOf(booted.session) { openFile(LightVirtualFile("b.txt"), true) }
    waitFor { texts["SelectedFile"] == "b.txt" }
    booted.filesOf(booted.session) { openFile(a, true) }
    waitFor { texts["SelectedFile"] == "a.txt" }
    booted.filesOf(booted.session) { closeFile(a) }
    // Closing a.txt leaves b.txt open and selected, so the text falls back to it.
    waitFor { texts["SelectedFile"] == "b.txt" }
    // The guest opened nothing, so its model must have no SelectedFile entry at all.
    assertNull(booted.modelOf(guest).statusBarModel.widgetTexts["SelectedFile"])
  }
}
