/*
 * Attaches a widget id string to any Swing component as a client property under a private key.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.util.Key
import com.intellij.ui.ClientProperty
import javax.swing.JComponent

private val WIDGET_ID_KEY: Key<String> = Key.create("rdserver.status.widgetId")

var JComponent.widgetId: String?
  get() = ClientProperty.get(this, WIDGET_ID_KEY)
  set(value) {
    ClientProperty.put(this, WIDGET_ID_KEY, value)
  }
