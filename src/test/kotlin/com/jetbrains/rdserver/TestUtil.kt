package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.client.session
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.protocolModel
import example.Booted
import example.boot
import example.connectClient
import java.nio.file.Files

/** Boots the host with the plug-in on a fresh project directory, as the example does. */
fun bootHost(): Booted = boot(Files.createTempDirectory("project").toString())

/** Waits until [condition] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
    Thread.sleep(10)
  }
}

/** Connects a second remote client, a guest, until the controller's session ends. */
fun Booted.connectGuest(): RemoteAppSessionImpl =
  connectClient(project, "guest-${System.nanoTime()}", ClientType.GUEST, sessionLifetime.createNested())

/** Runs [action] on the host's file editor manager under [client]'s id, as the host does for that client. */
fun <T> Booted.filesOf(client: ClientAppSession, action: FileEditorManager.() -> T): T =
  ClientId.withClientId(client.clientId) { FileEditorManager.getInstance(project).action() }

/** The model of the booted project on [client]'s protocol. */
fun Booted.modelOf(client: ClientAppSession): ProjectModel = project.session(client.clientId).protocolModel
