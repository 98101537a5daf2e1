// Stand-in for the host platform: the handler of a started process, holding user data.
package com.intellij.execution.process

import com.intellij.openapi.util.UserDataHolderBase

open class ProcessHandler : UserDataHolderBase()
