package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** Metrics of the backend shown to the controller: the product's name and version, the heap in megabytes. */
@Service
class BackendDiagnosticsService {
  /** The metric's current value; an unknown metric has none. */
  fun getMetricValue(name: String): IPropertyView<String?> = Property(
    when (name) {
      "fullProductName" -> ApplicationInfo.getInstance().fullApplicationName
      "ideVersion" -> ApplicationInfo.getInstance().fullVersion
      "usedHeapMb" -> Runtime.getRuntime().let { (it.totalMemory() - it.freeMemory()) shr 20 }.toString()
      "maxHeapMb" -> (Runtime.getRuntime().maxMemory() shr 20).toString()
      else -> null
    })

  companion object {
    @JvmStatic fun getInstance(): BackendDiagnosticsService = service()
  }
}
