// Stand-in for the host's store as the REST layer sees it.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.entitystore.TransientEntityStore

val transientEntityStore = TransientEntityStore
