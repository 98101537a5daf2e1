// Stand-in for the protocol library: message bus subscriptions that end with a lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.createNestedDisposable

fun <L : Any> subscribe(messageBus: MessageBus, lifetime: Lifetime, topic: Topic<L>, handler: L) =
  messageBus.connect(lifetime.createNestedDisposable()).subscribe(topic, handler)
