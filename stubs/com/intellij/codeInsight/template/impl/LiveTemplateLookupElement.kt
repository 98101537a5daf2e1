// Stand-in for the host platform: a completion item that expands a live template.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.lookup.LookupElement

open class LiveTemplateLookupElement(override val lookupString: String) : LookupElement()
