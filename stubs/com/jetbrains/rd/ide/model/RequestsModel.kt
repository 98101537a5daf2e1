// Stand-in for the protocol models: batches of changes and features the backend sends to a client,
// and the requests a client sends to the backend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

data class RdAccumulatedChanges(val name: String, val changes: List<Any>, val features: List<Any>)

/** A client's request: its name, under which the backend answers, and its content. */
data class RdRequest(val name: String, val request: Any)

class RequestsModel {
  val accumulated = Signal<RdAccumulatedChanges>()
  val request = Signal<RdRequest>()
}

val IProtocol.requestsModel: RequestsModel get() = getOrCreateExtension(RequestsModel::class) { RequestsModel() }
