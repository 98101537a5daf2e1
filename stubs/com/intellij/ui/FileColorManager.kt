// Stand-in for the host platform: background colours of files and of named scopes in a project.
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class FileColorManager {
  private val fileColors = ConcurrentHashMap<VirtualFile, Color>()
  private val scopeColors = ConcurrentHashMap<String, Color>()

  /**
   * Colours come only from setFileColor here, whereas the platform derives file colours from its
   * configured scopes.
   */
  fun getFileColor(file: VirtualFile): Color? = fileColors[file]
  fun getScopeColor(scopeName: String): Color? = scopeColors[scopeName]
  fun setFileColor(file: VirtualFile, color: Color) { fileColors[file] = color }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileColorManager = project.service()
  }
}
