package com.jetbrains.rdserver

/** Settings of the user the backend runs as. */
object BackendUserSettings {
  /** The name of the host's user the backend runs under. */
  @JvmStatic fun getHostUserName(): String = System.getProperty("user.name")
}
