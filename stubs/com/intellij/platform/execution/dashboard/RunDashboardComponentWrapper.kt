// Stand-in for the host platform: the panel wrapping one run dashboard content.
package com.intellij.platform.execution.dashboard

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

open class RunDashboardComponentWrapper(val project: Project, val contentId: Int) : JPanel(BorderLayout())
