// Stand-in for the host's protocol library: a scope collecting the changes and features of one
// request or batch, and an engine that sends an accumulated batch.
package com.jetbrains.rd.ide.requests

class ChangeScope {
  val changes = ArrayList<Any>()
  val features = ArrayList<Any>()

  fun pushChange(change: Any) {
    changes.add(change)
  }

  fun pushFeature(feature: Any) {
    features.add(feature)
  }
}

abstract class RequestsEngine {
  abstract fun send(name: String, scope: ChangeScope)
}

fun RequestsEngine.sendAccumulated(name: String, build: ChangeScope.() -> Unit) = send(name, ChangeScope().apply(build))
