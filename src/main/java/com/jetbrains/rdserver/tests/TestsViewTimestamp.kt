package com.jetbrains.rdserver.tests

import com.jetbrains.rdserver.actions.ActionTimestamp

/**
 * The tests view selection an action was requested against.
 */
data class TestsViewTimestamp(val executionId: Long, val selectedLocation: String?) : ActionTimestamp
