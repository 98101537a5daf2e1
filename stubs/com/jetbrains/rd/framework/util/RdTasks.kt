// Stand-in for the protocol library: a call's task as a future.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.impl.RdTask
import java.util.concurrent.CompletableFuture

fun <T> RdTask<T>.asCompletableFuture(): CompletableFuture<T> = result
