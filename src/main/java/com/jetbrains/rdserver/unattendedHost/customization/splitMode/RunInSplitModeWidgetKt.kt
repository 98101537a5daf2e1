/*
 * Holds a private ID string equal to the split widget's identifier.
 */
@file:JvmName("RunInSplitModeWidgetKt")

package com.jetbrains.rdserver.unattendedHost.customization.splitMode

private val ID = "RunInSplitModeWidget"
