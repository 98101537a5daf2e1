package com.jetbrains.rdserver.connection

/** Whether a client asking to join is let in. */
enum class ClientAcceptState { Accepted, Declined }
