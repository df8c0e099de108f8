// Stand-in for the host's REST entity layer: enum entities, links and lookups.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.find
import kotlinx.dnq.XdEnumEntity
import kotlin.reflect.KMutableProperty1

abstract class EnumXdEntity : DatabaseEntity() {
    abstract val xdEntity: XdEnumEntity
}

/** Sets the link from the incoming object when it was sent. */
@Suppress("UNCHECKED_CAST")
fun <E : DatabaseEntity, T : DatabaseEntity> E.applyLink(that: Entity, property: KMutableProperty1<E, T?>) {
    if (that.provides(property)) property.set(this, property.get(that as E))
}

/** The stored entity that this incoming one names by its id. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.find(): T? = if (isBound) this else id?.let { TransientEntityStore.find(javaClass, it) as T? }
