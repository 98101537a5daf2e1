package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

/** The app session of the controller, the remote client that drives this unattended host, if one is connected. */
fun Application.getControllerSessionOrNull(): ClientAppSession? = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull()

fun Application.getControllerSession(): ClientAppSession =
  getControllerSessionOrNull() ?: throw IllegalStateException("No controller is connected")

val Application.controllerSession: ClientAppSession @JvmName("controllerSessionOf") get() = getControllerSession()

/** The controller's session of [project], if a controller is connected. */
fun getControllerSessionOrNull(project: Project): ClientProjectSession? =
  ClientSessionsManager.getProjectSessions(project, ClientKind.CONTROLLER).firstOrNull()
