// Stand-in for the host platform: something the user can navigate to.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
}
