package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId

/** Who asks to join: the user's name, the client id and the fingerprint of the client's certificate. */
data class SecureClientData(val userName: String, val clientId: ClientId, val clientFingerprint: String)
