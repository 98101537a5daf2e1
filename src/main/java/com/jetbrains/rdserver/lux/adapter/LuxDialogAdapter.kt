/*
 * Adapters that project a host dialog or a host frame to the client through a window model.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dialog
import java.awt.Frame

class LuxDialogAdapter(lifetime: Lifetime, windowModel: LxWindow, private val dialog: Dialog) : LuxWindowAdapter(lifetime, windowModel, dialog) {
  /**
   * Read live from the dialog, so a later modality change shows.
   */
  val isModal: Boolean get() = dialog.isModal
}

class LuxFrameAdapter(lifetime: Lifetime, windowModel: LxWindow, frame: Frame) : LuxWindowAdapter(lifetime, windowModel, frame)
