// Stand-in for the host platform: values that can be pinned to the top of their parent, and
// parents that tag their pinned members.
package com.intellij.xdebugger.impl.pinned.items

interface PinToTopMemberValue {
  fun canBePinned(): Boolean
  val isPinned: Boolean? get() = null
  val customMemberName: String? get() = null
  val customParentTag: String? get() = null
}

interface PinToTopParentValue {
  val tag: String?
}
