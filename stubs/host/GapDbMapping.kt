// Stand-in for the host's REST entity layer: which REST class shows a stored type.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class SimpleTypeMapping<X : XdEntity, R : DatabaseEntity>(val entityType: XdNaturalEntityType<X>, val type: Class<R>) {
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: jetbrains.exodus.entitystore.Entity) = XodusDatabase.wrap(type, entity) as R
}
