// Stand-in for the host platform: a named key for text attributes.
package com.intellij.openapi.editor.colors

class TextAttributesKey(val externalName: String)
