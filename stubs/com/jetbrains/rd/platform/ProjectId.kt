// Stand-in for the protocol library: the id under which a project is known on the protocol.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project

fun Project.getRdProjectId(): String = locationHash
