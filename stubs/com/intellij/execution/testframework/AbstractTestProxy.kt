// Stand-in for the host platform: a node of the tests tree, with the location it points at.
package com.intellij.execution.testframework

import com.intellij.execution.Location
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

abstract class AbstractTestProxy {
  abstract fun getLocation(project: Project, searchScope: GlobalSearchScope): Location?

  companion object {
    @JvmField val DATA_KEY: DataKey<AbstractTestProxy> = DataKey.create("testProxy")
  }
}
