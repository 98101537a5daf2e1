// Stand-in for the protocol models: batches of changes and features the backend sends to a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

data class RdAccumulatedChanges(val name: String, val changes: List<Any>, val features: List<Any>)

class RequestsModel {
  val accumulated = Signal<RdAccumulatedChanges>()
}

val IProtocol.requestsModel: RequestsModel get() = getOrCreateExtension(RequestsModel::class) { RequestsModel() }
