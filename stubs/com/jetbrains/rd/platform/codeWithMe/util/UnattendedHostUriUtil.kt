// Stand-in for the protocol library: ports in URLs: the authority's explicit port, and a
// localhost address with a port inside the query (e.g. a redirect parameter).
package com.jetbrains.rd.platform.codeWithMe.util

import java.net.URI

object UnattendedHostUriUtil {
  private val localPortInQuery = Regex("(localhost|127\\.0\\.0\\.1)(:|%3A)(\\d+)", RegexOption.IGNORE_CASE)

  fun URI.getEffectivePort(): Int? = port.takeIf { it != -1 }

  fun URI.getLocalHostPortInQuery(): Int? = rawQuery?.let { localPortInQuery.find(it) }?.groupValues?.get(3)?.toIntOrNull()

  fun URI.replacePortInQuery(oldPort: Int?, newPort: Int): URI {
    val query = rawQuery ?: return this
    val replaced = localPortInQuery.replace(query) { if (it.groupValues[3] == oldPort.toString()) it.value.dropLast(it.groupValues[3].length) + newPort else it.value }
    return URI(toString().replace("?$query", "?$replaced"))
  }
}
