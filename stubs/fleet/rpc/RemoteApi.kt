// Stand-in for the protocol library: remote APIs and the descriptors that name them.
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApi<Metadata>

data class RemoteApiDescriptor<T : RemoteApi<*>>(val apiClass: KClass<T>)

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
