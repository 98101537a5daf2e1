// Stand-in for the protocol models: the model of one project on a client's protocol, which the
// other project-level models extend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible

class ProjectModel(val projectId: String) : RdExtensible()
