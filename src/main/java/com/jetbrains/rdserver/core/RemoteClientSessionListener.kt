package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Hears remote client sessions come up. Both callbacks get a lifetime that ends with the session.
 */
interface RemoteClientSessionListener {
  companion object {
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<RemoteClientSessionListener> = Topic(RemoteClientSessionListener::class.java)
  }

  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}
}
