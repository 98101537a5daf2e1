package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdserver.tests.TestSelection

/**
 * Adds data to a backend action's context from what the client sent with the request.
 */
interface BackendActionDataProvider {
  companion object {
    val EP = ExtensionPointName<BackendActionDataProvider>("com.intellij.rdserver.actionDataProvider")
  }

  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)
}

object BackendDataKeys {
  @JvmField
  val TEST_SELECTION: DataKey<TestSelection> = DataKey.create("rdserver.testSelection")
}
