// Stand-in for the host's REST entity layer: the root resource of a stored type.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import kotlinx.dnq.XdEntity
import javax.ws.rs.NotFoundException

class ChildEntityResourceFactory

/** Lists, reads, creates and updates the entities of a type, each call in a transaction. */
abstract class XodusRootEntitySequenceResource<R : DatabaseEntity, X : XdEntity>(
        private val storeProvider: () -> TransientEntityStore,
        protected val typeMapping: SimpleTypeMapping<X, R>) {

    abstract fun assertAccess()

    abstract fun assertUpdateAccess()

    abstract fun getAll(): Sequence<DatabaseEntity>

    @Suppress("UNCHECKED_CAST")
    fun list(): List<R> = storeProvider().transactional {
        assertAccess()
        getAll().toList() as List<R>
    }

    fun get(id: String): R = storeProvider().transactional {
        assertAccess()
        find(id)
    }

    fun create(that: R): R = storeProvider().transactional {
        assertUpdateAccess()
        typeMapping.wrap(typeMapping.entityType.new().entity).apply { updateFrom(that) }
    }

    fun update(id: String, that: R): R = storeProvider().transactional {
        assertUpdateAccess()
        find(id).apply { updateFrom(that) }
    }

    private fun find(id: String): R {
        val entity = storeProvider().getEntity(id)?.takeIf { typeMapping.entityType.entityClass.isAssignableFrom(it.type.entityClass) }
        return typeMapping.wrap(entity ?: throw NotFoundException())
    }
}
