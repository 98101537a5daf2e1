/*
 * Holds a private ID string equal to the monolith widget's identifier.
 */
@file:JvmName("RunInMonolithModeWidgetKt")

package com.jetbrains.rdserver.unattendedHost.customization.splitMode

private val ID = "RunInMonolithModeWidget"
