// Stand-in for the host's REST entity layer over the store: entities bound to stored entities.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.Entity

open class DatabaseEntity : Entity() {
    internal var stored: jetbrains.exodus.entitystore.Entity? = null
    val isBound get() = stored != null
    val entity get() = stored ?: throw IllegalStateException("${javaClass.simpleName} is not stored")

    open var id: String?
        get() = stored?.id ?: sent["id"] as String?
        set(value) {
            sent["id"] = value
        }

    fun delete() = entity.delete()

    override fun equals(other: Any?) = other is DatabaseEntity && isBound && other.stored == stored

    override fun hashCode() = stored.hashCode()
}

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(cls: Class<T>, entity: jetbrains.exodus.entitystore.Entity): DatabaseEntity =
            cls.getConstructor().newInstance().apply { stored = entity }
}

/** The stored entity of the id as the given REST class, or null when there is none. */
fun <T : DatabaseEntity> TransientEntityStore.find(cls: Class<T>, id: String): DatabaseEntity? =
        getEntity(id)?.let { XodusDatabase.wrap(cls, it) }
