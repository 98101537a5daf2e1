package com.jetbrains.rdserver.actions

/**
 * A piece of state (a selection, a view's content) that a client's action was requested against.
 */
interface ActionTimestamp

/**
 * The timestamps an action request carries; [EMPTY] when there is nothing to check.
 */
class ActionTimestampSet(val timestamps: Array<ActionTimestamp>) {
  companion object {
    @JvmField
    val EMPTY = ActionTimestampSet(emptyArray())
  }

  override fun toString() = timestamps.joinToString(prefix = "ActionTimestampSet[", postfix = "]")
}

/**
 * What a validator gives when a request's timestamps can be brought up to date: the set to use.
 */
data class TimestampUpgradeResult(val upgradedSet: ActionTimestampSet)
