// Stand-in for the host platform: Disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
