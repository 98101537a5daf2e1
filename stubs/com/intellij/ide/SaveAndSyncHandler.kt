// Stand-in for the host platform: save requests (recorded, not performed), and the event
// queue's popup manager.
package com.intellij.ide

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class SaveAndSyncHandler {
  data class SaveTask(val project: Project?, val forceSavingAllSettings: Boolean)

  val scheduled = CopyOnWriteArrayList<SaveTask>()

  fun scheduleSave(task: SaveTask) { scheduled.add(task) }

  companion object {
    private val instance = SaveAndSyncHandler()
    @JvmStatic fun getInstance() = instance
  }
}

class IdeEventQueue {
  class PopupManager {
    fun closeAllPopups() {}
  }

  val popupManager = PopupManager()

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance() = instance
  }
}
