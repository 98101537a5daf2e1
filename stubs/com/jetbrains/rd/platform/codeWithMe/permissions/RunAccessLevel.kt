// Stand-in for the host platform: how far a client may run and debug configurations.
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class RunAccessLevel { Disabled, ReadOnly, FullAccess }
