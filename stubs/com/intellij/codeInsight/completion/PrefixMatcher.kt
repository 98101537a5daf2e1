// Stand-in for the host platform: matchers of completion items against the typed prefix.
package com.intellij.codeInsight.completion

abstract class PrefixMatcher(val prefix: String)
