// Stand-in for the host platform: a balloon with its title.
package com.intellij.ui

open class BalloonImpl(val title: String?)
