package com.jetbrains.rdserver.debugger

import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor

/**
 * An extractor whose contents are sent to the client as directly transferred components rather
 * than converted controls.
 */
interface ToolWindowContentExtractorEx : ToolWindowContentExtractor {
  val useDirectTransfer: Boolean
}
