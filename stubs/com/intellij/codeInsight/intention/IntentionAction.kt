// Stand-in for the host platform: an intention action offered in the editor or gutter.
package com.intellij.codeInsight.intention

interface IntentionAction {
  val text: String
  val familyName: String
}
