package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The files a client app session knows, each under an id that stays the same for the session.
 */
@Service
internal class BackendFileIds {
  private val counter = AtomicInteger()
  private val ids = ConcurrentHashMap<VirtualFile, RdFileId>()
  private val files = ConcurrentHashMap<RdFileId, VirtualFile>()

  fun idOf(file: VirtualFile): RdFileId = ids.computeIfAbsent(file) { RdFileId(counter.incrementAndGet()).also { id -> files[id] = file } }

  fun fileOf(id: RdFileId): VirtualFile? = files[id]
}

/**
 * Gives [file]'s id for the client of [session]. With [requireValid], a file that is no longer
 * valid gets none.
 */
fun bind(file: VirtualFile, session: ClientAppSession, requireValid: Boolean = true): RdFileId? {
  if (requireValid && !file.isValid) return null
  return session.getService(BackendFileIds::class.java)?.idOf(file)
}

@JvmName("bindFile")
fun VirtualFile.bind(session: ClientAppSession, requireValid: Boolean = true): RdFileId? = bind(this, session, requireValid)

/** The file bound under this id for the client of [session], or null. */
fun RdFileId.fromModel(session: ClientAppSession): VirtualFile? = session.getServiceIfCreated(BackendFileIds::class.java)?.fileOf(this)
