// Stand-in for the host's store container and its transaction helper.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.TransientEntityStore

object LegacyStoreContainer

fun <T> transactional(block: () -> T): T = TransientEntityStore.transactional(block)
