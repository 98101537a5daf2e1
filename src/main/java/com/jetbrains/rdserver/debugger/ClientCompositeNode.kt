/*
 * Completes the RdTask with either the child models built by the base class or an error, so
 * whoever awaits the task receives the outcome.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.application
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ValueEntityModelBase

/**
 * An [com.intellij.xdebugger.frame.XCompositeNode] implementation that fills the node's [task],
 * using the [com.intellij.xdebugger.frame.XValueChildrenList]s received from such calls as [addChildren].
 */
class ClientCompositeNode(session: ClientProjectSession, process: XDebugProcess, val task: RdTask<List<ValueEntityModelBase?>?>) :
        ClientCompositeNodeBase(session, process) {
    /**
     * The children are set later on the application event thread, while the fault path below sets
     * its result directly on the calling thread.
     */
    override fun taskSetChildrenList(children: List<ValueEntityModelBase>) {
        application.invokeLater {
            task.set(children)
        }
    }

    /**
     * The message is wrapped in an Exception and delivered as a Fault result.
     */
    override fun taskSetErrorMessage(errorMessage: String) {
        task.result.set(RdTaskResult.Fault(Exception(errorMessage)))
    }
}
