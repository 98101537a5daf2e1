// Stand-in for the protocol library: protocol entities whose messages are handled under any
// modality, for as long as a lifetime lives.
package com.jetbrains.rd.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class PermittedModalityProtocolEntities {
  val entities = CopyOnWriteArrayList<Any>()

  fun allowAnyModalityPumpingUnder(lifetime: Lifetime, entity: Any) {
    if (lifetime.onTerminationIfAlive { entities.remove(entity) }) entities.add(entity)
  }

  companion object {
    private val instance = PermittedModalityProtocolEntities()
    @JvmStatic fun getInstance() = instance
  }
}
