// Stand-in for the protocol models: host windows and panels projected to the client (Lx*), the
// references to windows, and the projection model on a client's protocol.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class LuxLayoutSource { Frontend, Backend }

data class LxSize(val width: Int, val height: Int)

abstract class LxComponent(val layoutSource: LuxLayoutSource, val focusableOnFrontend: Boolean) {
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val minimumSize = OptProperty<LxSize>()
  val maximumSize = OptProperty<LxSize>()
  /** Sizes the client gives the component. */
  val clientSize = Signal<LxSize>()
  abstract val location: String?
}

class LxPanelInfo(val location: String, val creationStackTrace: String?, val displayName: String)

class LxPanel(layoutSource: LuxLayoutSource, focusableOnFrontend: Boolean, val luxPanelInfo: LxPanelInfo) : LxComponent(layoutSource, focusableOnFrontend) {
  override val location: String get() = luxPanelInfo.location
}

class LxWindowInfo(val creationStackTrace: String?, val displayName: String)

class LxWindow(
  val owner: LxWindowRef?,
  val measureShowingTime: Boolean,
  val isPopup: Boolean,
  val isHeavyweightPopup: Boolean,
  val isUnconstrainedWaylandPopup: Boolean,
  layoutSource: LuxLayoutSource,
  focusableOnFrontend: Boolean,
  val luxWindowInfo: LxWindowInfo,
) : LxComponent(layoutSource, focusableOnFrontend) {
  val focusableWindowState = Property(true)
  override val location: String? get() = null
}

abstract class LxWindowRef

class LxIdeFrameRef : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

data class LxLuxWindowRef(val id: Int) : LxWindowRef()

class LuxModel {
  val components = ViewableMap<Int, LxComponent>()
  /** Keys of images the client may drop from its cache. */
  val removedImages = Signal<List<Any>>()
}

val IProtocol.luxModel: LuxModel get() = getOrCreateExtension(LuxModel::class) { LuxModel() }
