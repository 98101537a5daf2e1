// Stand-in for the host platform: building HTML text, with plain text escaped.
package com.intellij.openapi.util.text

open class HtmlChunk internal constructor(private val html: String) {
  class Element internal constructor(val tag: String) : HtmlChunk("<$tag/>")

  override fun toString() = html

  companion object {
    /**
     * Only &, < and > are replaced in this stub, so quotes and apostrophes pass through, unlike
     * the platform's text chunks, which also escape them.
     */
    internal fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    @JvmStatic fun html(): Element = Element("html")
    @JvmStatic fun text(text: String): HtmlChunk = HtmlChunk(escape(text))
  }
}

class HtmlBuilder {
  private val content = StringBuilder()

  fun append(text: String): HtmlBuilder = apply { content.append(HtmlChunk.escape(text)) }
  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }
  fun br(): HtmlBuilder = apply { content.append("<br/>") }
  fun wrapWith(element: HtmlChunk.Element): HtmlChunk = HtmlChunk("<${element.tag}>$content</${element.tag}>")

  override fun toString() = content.toString()
}
