package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

/** Tells which kind of client UI an interaction replayed on the host came from. */
interface FeelLuckyUiMarker

/** Marks interactions that come from the client's own controls (BeControls). */
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker

/** Per client session: the marker of the client interaction the host is replaying now, if any. */
@Service
class BackendFeelLuckyUiHelper {
  var currentMarker: FeelLuckyUiMarker? = null
    private set

  /** Runs [action] with [marker] as the current one; a failure of the action is logged. */
  fun tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, action: () -> Unit) {
    val previous = currentMarker
    currentMarker = marker
    try {
      action()
    }
    catch (e: Exception) {
      LOG.error(e)
    }
    finally {
      currentMarker = previous
    }
  }

  companion object {
    private val LOG = Logger.getInstance(BackendFeelLuckyUiHelper::class.java)

    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
