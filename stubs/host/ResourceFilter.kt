// Stand-in for the host's REST filter that runs each request in a transaction.
package jetbrains.mps.webr.rpc.rest.filter.runtime

import jetbrains.exodus.entitystore.TransientEntityStore
import org.glassfish.jersey.server.ContainerRequest

object TransactionalResourceFilter {
    /** Ends the request's transaction, keeping nothing of it. */
    fun abortSession(request: ContainerRequest) = TransientEntityStore.abort()
}
