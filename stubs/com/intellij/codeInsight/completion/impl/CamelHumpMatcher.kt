// Stand-in for the host platform: the camel-hump prefix matcher; shows as its prefix.
package com.intellij.codeInsight.completion.impl

import com.intellij.codeInsight.completion.PrefixMatcher

class CamelHumpMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun toString() = prefix
}
