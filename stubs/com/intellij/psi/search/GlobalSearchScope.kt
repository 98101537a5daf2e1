// Stand-in for the host platform: a search scope over a project's files.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope(val project: Project) {
  companion object {
    @JvmStatic fun allScope(project: Project): GlobalSearchScope = GlobalSearchScope(project)
  }
}
