// Stand-in for the host platform: the welcome frame, shown when no project is open (the stand-in
// host has no welcome screen to show).
package com.intellij.openapi.wm.impl.welcomeScreen

object WelcomeFrame {
  @JvmStatic fun showIfNoProjectOpened() {}
}
