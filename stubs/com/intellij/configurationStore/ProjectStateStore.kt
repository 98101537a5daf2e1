// Stand-in for the host platform: a project's settings store. When the project closes, the state
// of each of its persistent components (the state's get/set properties, as JSON) is saved to one
// plain file in the project's .idea directory; when it opens again, each saved component is
// created and loads that state.
package com.intellij.configurationStore

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.ProjectImpl
import java.lang.reflect.Method
import java.nio.file.Files

object ProjectStateStore {
  private val gson = Gson()

  private fun file(project: ProjectImpl) = project.path.resolve(".idea").resolve("components.json")

  /** The state's properties, each as its getter and setter. */
  private fun properties(cls: Class<*>): List<Pair<Method, Method>> = cls.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 }
    .mapNotNull { getter -> cls.methods.firstOrNull { it.name == "s" + getter.name.drop(1) && it.parameterCount == 1 }?.let { getter to it } }

  fun save(project: ProjectImpl) {
    val states = JsonObject()
    for ((cls, component) in project.services) {
      val state = (component as? PersistentStateComponent<*>)?.getState() ?: continue
      states.add(cls.name, JsonObject().apply { for ((getter, _) in properties(state.javaClass)) add(getter.name, gson.toJsonTree(getter.invoke(state), getter.genericReturnType)) })
    }
    Files.createDirectories(file(project).parent)
    Files.writeString(file(project), gson.toJson(states))
  }

  fun load(project: ProjectImpl) {
    if (!Files.isRegularFile(file(project))) return
    for ((name, saved) in JsonParser.parseString(Files.readString(file(project))).asJsonObject.entrySet()) {
      @Suppress("UNCHECKED_CAST")
      val component = project.getService(project.loadClass(name)) as PersistentStateComponent<Any>
      val state = component.getState()!!.javaClass.getDeclaredConstructor().newInstance()
      for ((getter, setter) in properties(state.javaClass)) saved.asJsonObject[getter.name]?.let { setter.invoke(state, gson.fromJson(it, getter.genericReturnType)) }
      component.loadState(state)
    }
  }
}
