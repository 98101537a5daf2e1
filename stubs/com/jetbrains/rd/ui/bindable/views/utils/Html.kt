// Stand-in for the protocol library: text wrapped as HTML so that the client wraps its lines.
package com.jetbrains.rd.ui.bindable.views.utils

fun String.wrapToHtmlWrap(): String = "<html>$this</html>"
