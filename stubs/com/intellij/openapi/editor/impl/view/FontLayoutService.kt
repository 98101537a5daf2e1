// Stand-in for the host platform: the service that measures text for editors; replaceable.
package com.intellij.openapi.editor.impl.view

import java.awt.FontMetrics

abstract class FontLayoutService {
  abstract fun charWidth(fontMetrics: FontMetrics, c: Int): Int
  abstract fun stringWidth(fontMetrics: FontMetrics, str: String): Int
  abstract fun getHeight(fontMetrics: FontMetrics): Int

  private class Default : FontLayoutService() {
    override fun charWidth(fontMetrics: FontMetrics, c: Int) = fontMetrics.charWidth(c)
    override fun stringWidth(fontMetrics: FontMetrics, str: String) = fontMetrics.stringWidth(str)
    override fun getHeight(fontMetrics: FontMetrics) = fontMetrics.height
  }

  companion object {
    @Volatile private var instance: FontLayoutService = Default()

    @JvmStatic fun getInstance(): FontLayoutService = instance
    /**
     * Takes no null, unlike the platform setter, where null brings back the default service.
     */
    @JvmStatic fun setInstanceInternal(service: FontLayoutService) { instance = service }
  }
}
