package com.jetbrains.rdserver.debugger

import com.intellij.diagnostic.PluginException
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.rd.ide.model.ValueEntityModelBase

import javax.swing.Icon

import kotlinx.coroutines.launch

/**
 * An [com.intellij.xdebugger.frame.XCompositeNode] implementation that collects the received children
 * and passes their models on to the subclass.
 *
 * @property session a [ClientProjectSession] used for converting child values to their respective models.
 * @property process an [com.intellij.xdebugger.XDebugProcess] used for converting child values to their
 *  respective models.
 */
abstract class ClientCompositeNodeBase(
    protected val session: ClientProjectSession,
    protected val process: XDebugProcess
) : XCompositeNode {

    /**
     * Received lists to further convert to [ValueEntityModelBase] using [convertValueListsAndSet].
     */
    private val valueLists = mutableListOf<XValueChildrenList>()

    /**
     * Lists build up until a call with last = true. Only then are all of them converted together,
     * so earlier calls produce no result.
     */
    override fun addChildren(children: XValueChildrenList, last: Boolean) {
        valueLists.add(children)
        if (!last) return

        // The conversion suspends, so it runs in a coroutine and this method returns before any
        // model is built.
        BackendDebuggerScopeHolder.coroutineScope.launch {
            convertValueListsAndSet()
        }
    }

    /**
     * Converts [valueLists] to [ValueEntityModelBase] and sets the result as
     * children list with a correct order.
     */
    private suspend fun convertValueListsAndSet() {
        // Lists keep their arrival order. Within each list, top groups come first, then the
        // children by index, then bottom groups. Two lists with one top group and two children
        // each give [G1, a, b, G2, c, d].
        val resultModelList = mutableListOf<ValueEntityModelBase>()
        for (list in valueLists) {
            // top level groups first
            for (group in list.topGroups) {
                resultModelList.add(group.createValueGroupModel(session, process))
            }

            // main children second
            for (i in 0 until list.size()) {
                val name = list.getName(i)
                val value = list.getValue(i)
                resultModelList.add(value.createValueModel(session, process, name))
            }

            // bottom level groups last
            for (group in list.bottomGroups) {
                resultModelList.add(group.createValueGroupModel(session, process))
            }
        }

        taskSetChildrenList(resultModelList.toList())
        valueLists.clear()
    }

    override fun setErrorMessage(errorMessage: String) {
        this.taskSetErrorMessage(errorMessage)
    }

    /**
     * The hyperlink is dropped; only the message is forwarded.
     */
    override fun setErrorMessage(errorMessage: String, link: XDebuggerTreeNodeHyperlink?) {
        setErrorMessage(errorMessage)
    }

    /**
     * This only reports the deprecated usage and sets no error message.
     */
    override fun tooManyChildren(remaining: Int) {
        PluginException.reportDeprecatedUsage(
            "XCompositeNode#tooManyChildren(int)",
            "Use #tooManyChildren(Int, Runnable) instead"
        )
    }

    /**
     * The remaining count becomes an error message, and addNextChildren is never run.
     */
    override fun tooManyChildren(remaining: Int, addNextChildren: Runnable) {
        setErrorMessage("Too many children, remaining: $remaining")
    }

    /**
     * The sorting flag and messages are ignored and do not reach the model.
     */
    override fun setAlreadySorted(alreadySorted: Boolean) {}

    override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) {}

    abstract fun taskSetChildrenList(children: List<ValueEntityModelBase>)

    abstract fun taskSetErrorMessage(errorMessage: String)
}
