/*
 * A test run's execution id and, optionally, the location selected in it.
 */
package com.jetbrains.rdserver.tests

data class TestSelection(
  val executionId: Long,
  val selectedLocation: String?,
)
