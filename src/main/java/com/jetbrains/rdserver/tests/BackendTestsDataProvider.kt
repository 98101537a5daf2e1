/*
 * Turns a test selection found in a data snapshot into the backend test proxy and the data derived
 * from it. The derived data is the proxy itself, a lazily built navigatable array and a lazily
 * resolved location. dataSnapshot reads the project and TEST_SELECTION, then getProxy asks the
 * project's BackendTestsContentHost for the proxy under the selection's execution id and selected
 * location. If the project, selection, location or proxy is missing, the sink is left untouched.
 */
package com.jetbrains.rdserver.tests

import com.intellij.execution.Location
import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.execution.testframework.TestsUIUtil
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys

class BackendTestsDataProvider : BackendActionDataProvider {

  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    val project = snapshot[CommonDataKeys.PROJECT] ?: return
    val tests = snapshot[BackendDataKeys.TEST_SELECTION] ?: return
    val proxy = getProxy(project, tests, tests.selectedLocation ?: return) ?: return

    // Set eagerly; the two entries below do their lookups only if someone asks for them.
    sink[AbstractTestProxy.DATA_KEY] = proxy
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      // the root and its console properties are resolved only when the data is requested
      @Suppress("UnstableApiUsage")
      arrayOf(
        TestsUIUtil.getOpenFileDescriptor(proxy, proxy.root.testConsoleProperties)
      )
    }
    sink.lazy(Location.DATA_KEY) {
      // The all-scope covers the whole project and its libraries when resolving the location.
      proxy.getLocation(project, GlobalSearchScope.allScope(project))
    }
  }

  /**
   * ModelEventForwarder registers proxies with this same host, keyed by each proxy's root
   * execution id.
   */
  private fun getProxy(project: Project, selection: TestSelection, selectedLocation: String): SMTestProxy? =
    BackendTestsContentHost.getInstance(project).getProxy(selection.executionId, selectedLocation)
}
