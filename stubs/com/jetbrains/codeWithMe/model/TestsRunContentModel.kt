// Stand-in for the protocol models: the tests view of a project on a client: test runner events
// sent to the client, and navigation and selection requests from it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.util.reactive.Signal

abstract class TestEvent {
  abstract val executionId: Long
}

data class SuiteTreeStarted(val locationUrl: String, val parentNodeId: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class SuiteTreeNodeAdded(val isSuite: Boolean, val locationUrl: String, val parentNodeId: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class SuiteTreeEnded(val suiteName: String, override val executionId: Long) : TestEvent()
data class BuildTreeEnded(override val executionId: Long) : TestEvent()
data class RootPresentation(val rootName: String?, val comment: String?, val rootLocation: String?, override val executionId: Long) : TestEvent()
data class ReporterAttached(override val executionId: Long) : TestEvent()
data class Started(val name: String, override val executionId: Long) : TestEvent()
data class Finished(val name: String, override val executionId: Long) : TestEvent()
data class SuiteStarted(val locationUrl: String, val parentNodeId: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class SuiteFinished(val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class TestStarted(val locationUrl: String, val parentNodeId: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class TestFinished(val duration: Long, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class TestFailure(val message: String, val stacktrace: String?, val isError: Boolean, val expected: String?, val actual: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class TestIgnore(val message: String, val stacktrace: String?, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class TestOutput(val text: String, val isStdOut: Boolean, val name: String, val nodeId: String?, override val executionId: Long) : TestEvent()
data class ConsoleViewContentTypeModel(val name: String?)
data class OutputMessage(val text: String, val contentType: ConsoleViewContentTypeModel)
data class Uncapture(val message: OutputMessage, override val executionId: Long) : TestEvent()

data class TestNavigation(val executionId: Long, val selectedLocation: String?, val requestFocus: Boolean)
data class TestSelectionModel(val executionId: Long, val selectedLocation: String?) : ActionTimestampModel()

class TestsRunContentModel {
  val testEvent = Signal<TestEvent>()
  val navigate = Signal<TestNavigation>()
  val select = Signal<TestSelectionModel>()
}

/**
 * Created once per project model and reused. Unlike the rd framework, the model is not bound to a
 * protocol, so test events fired here reach only local listeners.
 */
fun ProjectModel.getTestsRunContentModel(): TestsRunContentModel = getOrCreateExtension(TestsRunContentModel::class) { TestsRunContentModel() }
