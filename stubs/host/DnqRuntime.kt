// Stand-in for the host's access to the current entity store.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.entitystore.TransientEntityStore

object DnqUtils {
    fun getTransientStore() = TransientEntityStore
}
