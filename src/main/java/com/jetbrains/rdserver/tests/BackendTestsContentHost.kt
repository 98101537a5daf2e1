/*
 * Keeps an index of test proxies for each test run, keyed by location URL, and answers the
 * frontend's navigate and select requests from the protocol model with it. Construction schedules
 * bindWithModel on the UI thread for the service lifetime. bindWithModel subscribes a forwarder to
 * test status events and advises both model signals. registerProxy fills the index, and disposing
 * a run's proxies removes that run's entry.
 */
package com.jetbrains.rdserver.tests

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.TestNavigation
import com.jetbrains.codeWithMe.model.TestSelectionModel
import com.jetbrains.codeWithMe.model.getTestsRunContentModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.getProtocolModel

class BackendTestsContentHost(internal val session: ClientProjectSession) : LifetimedService() {
    /**
     * Outer key is the execution id. The inner map is keyed by location URL, and its null key
     * holds the run's root proxy.
     */
    private val proxies = LinkedHashMap<Long, HashMap<String?, SMTestProxy>>()

    init {
        serviceLifetime.launchOnUi {
            bindWithModel()
        }
    }

    fun getProxy(executionId: Long, locationUrl: String?): SMTestProxy? {
        // Returns null when nothing was registered for this execution, or after its entry was
        // removed on disposal.
        val map = proxies[executionId] ?: return null
        return map[locationUrl]
    }

    internal fun registerProxy(proxy: SMTestProxy, executionId: Long) {
        // Proxies without a location URL are never indexed, so a run appears here only once its
        // first located proxy arrives.
        val locationUrl = proxy.locationUrl ?: return
        var proxiesByUrl = proxies[executionId]
        if (proxiesByUrl == null) {
            proxiesByUrl = HashMap<String?, SMTestProxy>()
            proxies[executionId] = proxiesByUrl
            // Disposing either the first registered proxy or the root drops the whole run's map.
            Disposer.register(proxy, Disposable { proxies.remove(executionId) })
            Disposer.register(proxy.root, Disposable { proxies.remove(executionId) })
            // The root proxy is reachable under the null location
            proxiesByUrl[null] = proxy.root
        }
        // A second proxy with the same URL replaces the earlier one.
        proxiesByUrl[locationUrl] = proxy
    }

    fun bindWithModel() {
        val testsRunContentModel = session.getProtocolModel().getTestsRunContentModel()

        // Connecting with this service as parent ends the subscription when the service is
        // disposed.
        session.project.messageBus.connect(this).subscribe(SMTRunnerEventsListener.TEST_STATUS, ModelEventForwarder(this, testsRunContentModel))

        testsRunContentModel
            .navigate
            .advise(serviceLifetime) { nav: TestNavigation ->
            val url = nav.selectedLocation ?: return@advise
            // A navigation request with a null location, or with an unknown run or URL, does
            // nothing.
            val proxy = getProxy(nav.executionId, url) ?: return@advise
            // The location is resolved in the search scope of the root's console properties.
            val location = proxy.getLocation(session.project, proxy.root.testConsoleProperties.scope)
            location?.let { it.navigatable?.navigate(nav.requestFocus) }
        }

        testsRunContentModel.select.advise(serviceLifetime) { info: TestSelectionModel ->
            val url = info.selectedLocation
            // A null selected location still matches, because it finds the root proxy stored under
            // the null key.
            val proxy = getProxy(info.executionId, url) ?: return@advise
            val console = proxy.root.testConsoleProperties.console
            // Only SMTRunnerConsoleView consoles get their printer updated for the selection.
            if (console is SMTRunnerConsoleView) {
                console.printer?.updateOnTestSelected(proxy)
            }

        }
    }



    companion object {
        fun getInstance(project: Project): BackendTestsContentHost {
            return project.service<BackendTestsContentHost>()
        }

        val LOG = logger<BackendTestsContentHost>()
    }
}
