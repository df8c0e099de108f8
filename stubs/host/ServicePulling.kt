// Stand-in for the host's pull actions.
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer

interface PullAction {
    fun tryPrepare(): Boolean

    fun process()
}

class ResetStateMessageAction(private val processor: XdVcsChangeProcessor) : PullAction {
    override fun tryPrepare() = true

    override fun process() = transactional { processor.stateMessage = null }
}

class UpdateLastFetchStart(private val server: XdVcsServer) : PullAction {
    override fun tryPrepare() = true

    override fun process() = transactional { server.lastFetchStart = System.currentTimeMillis() }
}

/** Each action in order: prepared, then processed when it is ready. */
fun runAll(actions: List<PullAction>) = actions.forEach { if (it.tryPrepare()) it.process() }
