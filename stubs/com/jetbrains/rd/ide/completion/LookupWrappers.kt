// Stand-in for the host's protocol library: wrappers of a local lookup and of its protocol model
// that mirror each other; here each only remembers what it mirrors and which events.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

interface LookupWrapperListener {
  data class EventMask(
    val isSelection: Boolean = true,
    val isLookupLocation: Boolean = true,
    val isLookupInsertions: Boolean = true,
    val isVersion: Boolean = true,
    val isFocusBehavior: Boolean = true,
    val isAdditionalTexts: Boolean = true,
  )
}

abstract class LookupWrapper {
  var mirrored: LookupWrapper? = null
    private set
  var mask: LookupWrapperListener.EventMask? = null
    private set

  fun mirrorFrom(source: LookupWrapper, mask: LookupWrapperListener.EventMask = LookupWrapperListener.EventMask()) {
    mirrored = source
    this.mask = mask
  }
}

class LookupImplWrapper(val lookup: LookupImpl, val synchronizeUncheckedModel: Boolean = false) : LookupWrapper()

class LookupModelWrapper(
  val model: CustomLookupModel,
  val lookupProperty: IProperty<CustomLookupModel?>,
  val lifetime: Lifetime,
  val selectedItemProvider: () -> Any?,
  val additionalTextsProvider: () -> Any?,
) : LookupWrapper()
