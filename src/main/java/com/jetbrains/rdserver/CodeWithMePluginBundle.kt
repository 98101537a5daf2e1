package com.jetbrains.rdserver

/**
 * Base name of the resource bundle holding this plugin's messages.
 */
private const val BUNDLE: String = "messages.CodeWithMePluginBundle"
