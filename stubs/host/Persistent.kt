// Stand-in for the host's project type, current user and background executor.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Project

private val currentUser = ThreadLocal<XdUser>()

val loggedInUser: XdUser get() = currentUser.get() ?: throw IllegalStateException("No user logged in")

/** Runs the block as the given user. */
fun <T> asUser(user: XdUser, block: () -> T): T {
    val previous = currentUser.get()
    currentUser.set(user)
    try {
        return block()
    } finally {
        currentUser.set(previous)
    }
}

object quartzThreadExecutor {
    var executor: Executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    fun executeNonTransactional(block: () -> Unit) = executor.execute(block)
}
