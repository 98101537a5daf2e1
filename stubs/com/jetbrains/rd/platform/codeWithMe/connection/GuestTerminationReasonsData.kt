// Stand-in for the protocol library: why a client's connection was ended.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.codeWithMe.model.GuestTerminationReason

data class GuestTerminationReasonsData(val reason: GuestTerminationReason, val message: String)
