package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService
import java.awt.FontMetrics

/** The font layout service used on the remote host: measures with the host's own service. */
class LuxFontLayoutService(private val delegate: FontLayoutService) : FontLayoutService() {
  override fun charWidth(fontMetrics: FontMetrics, c: Int): Int = delegate.charWidth(fontMetrics, c)

  override fun stringWidth(fontMetrics: FontMetrics, str: String): Int = delegate.stringWidth(fontMetrics, str)

  override fun getHeight(fontMetrics: FontMetrics): Int = delegate.getHeight(fontMetrics)
}
