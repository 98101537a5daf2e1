// Stand-in for the host platform: reads a plug-in descriptor (META-INF/plugin.xml) into the
// services, extension points, extensions and listeners that the stand-in host then serves.
package com.intellij.ide.plugins

import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

enum class ComponentLevel { APP, PROJECT }

class ServiceDescriptor(
  val serviceInterface: String,
  val serviceImplementation: String,
  val level: ComponentLevel,
  /** null for a service of the application or project itself, else the kind of client sessions that get one each. */
  val client: String?,
  val preload: Boolean,
)

class ListenerDescriptor(val listenerClass: String, val topicClass: String, val level: ComponentLevel)

class ExtensionDescriptor(val extensionPoint: String, val implementation: String?, val attributes: Map<String, String>)

object PluginManagerCore {
  val services = ArrayList<ServiceDescriptor>()
  val listeners = ArrayList<ListenerDescriptor>()
  val extensions = ArrayList<ExtensionDescriptor>()
  /** Extension point name to its interface or bean class. */
  val extensionPoints = LinkedHashMap<String, String>()

  fun loadDescriptor(url: URL) {
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val pluginId = root.children("id").firstOrNull()?.textContent?.trim() ?: "unknown"
    for (block in root.children("extensionPoints")) {
      for (ep in block.children("extensionPoint")) {
        val name = ep.attr("qualifiedName") ?: "$pluginId.${ep.attr("name")}"
        extensionPoints[name] = ep.attr("interface") ?: ep.attr("beanClass") ?: ""
      }
    }
    for ((tag, level) in listOf("applicationListeners" to ComponentLevel.APP, "projectListeners" to ComponentLevel.PROJECT)) {
      for (block in root.children(tag)) {
        for (l in block.children("listener")) listeners.add(ListenerDescriptor(l.attr("class")!!, l.attr("topic")!!, level))
      }
    }
    for (block in root.children("actions")) block.children("group").forEach { actionGroups.add(it.attr("id")!!) }
    for (block in root.children("extensions")) {
      val ns = block.attr("defaultExtensionNs") ?: "com.intellij"
      for (e in block.children(null)) {
        val level = when (e.tagName) {
          "applicationService" -> ComponentLevel.APP
          "projectService" -> ComponentLevel.PROJECT
          else -> null
        }
        if (level != null && ns == "com.intellij") {
          val impl = e.attr("serviceImplementation")!!
          services.add(ServiceDescriptor(e.attr("serviceInterface") ?: impl, impl, level, e.attr("client"), e.attr("preload") == "true"))
        }
        else {
          val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
          val impl = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"]
          extensions.add(ExtensionDescriptor("$ns.${e.tagName}", impl, attributes))
        }
      }
    }
  }

  /** Ids of the action groups the descriptor declares. */
  val actionGroups = ArrayList<String>()

  /** The host runs from built classes, not from the platform's sources. */
  @JvmStatic fun isRunningFromSources(): Boolean = false

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

  private fun Element.children(tag: String?): List<Element> {
    val nodes = childNodes
    return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
  }
}
