// Stand-in for the host's entity store: typed entities kept in memory, with transactions whose
// flush runs the entities' beforeFlush and the update listeners.
package jetbrains.exodus.entitystore

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.link.DeletePolicies
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class Entity(val type: XdEntityType<*>, val id: String) {
    internal val values = HashMap<String, Any?>()
    /** Previous values of the names changed since the last flush. */
    val changes = HashMap<String, Any?>()
    var isNew = true
        internal set

    fun getProperty(name: String): Any? = values[name]

    fun setProperty(name: String, value: Any?) {
        if (values[name] == value) return
        TransientEntityStore.currentTransaction().touch(this)
        if (name !in changes) changes[name] = values[name]
        if (value == null) values.remove(name) else values[name] = value
    }

    /**
     * Removes this entity from the store with the targets of its cascading links; an entity that
     * links here goes too when its link cascades on the target's delete, else it is unlinked.
     */
    fun delete() {
        val tx = TransientEntityStore.currentTransaction()
        if (!TransientEntityStore.entities.remove(this)) return
        tx.touch(this)
        tx.deleted += this
        values.filter { (name, value) -> value is Entity && DeletePolicies.cascadesOnDelete(type.entityClass, name) }.values.forEach { (it as Entity).delete() }
        TransientEntityStore.entities.forEach { other ->
            other.values.filterValues { it == this || (it is List<*> && this in it) }.forEach { (name, value) ->
                when {
                    DeletePolicies.cascadesOnTargetDelete(other.type.entityClass, name) -> other.delete()
                    else -> other.setProperty(name, if (value is List<*>) value - this else null)
                }
            }
        }
    }

    internal fun snapshot() = Entity(type, id).also { it.values.putAll(values); it.changes.putAll(changes); it.isNew = false }
}

class Transaction {
    internal val saved = LinkedHashMap<Entity, Map<String, Any?>>()
    internal val created = ArrayList<Entity>()
    internal val deleted = ArrayList<Entity>()
    internal val afterCommit = ArrayList<() -> Unit>()

    internal fun touch(entity: Entity) {
        saved.getOrPut(entity) { HashMap(entity.values) }
    }

    /** Takes back every change of this transaction. */
    internal fun revert() {
        saved.forEach { (entity, values) -> entity.values.clear(); entity.values.putAll(values); entity.changes.clear() }
        TransientEntityStore.entities.removeAll(created)
        TransientEntityStore.entities.addAll(deleted.filter { it !in created })
    }
}

object TransientEntityStore {
    internal val entities = CopyOnWriteArrayList<Entity>()
    private val ids = AtomicLong()
    private val current = ThreadLocal<Transaction?>()

    fun currentTransaction(): Transaction = current.get() ?: throw IllegalStateException("No current transaction")

    fun newEntity(type: XdEntityType<*>): Entity {
        val entity = Entity(type, "${ids.incrementAndGet()}")
        currentTransaction().apply { created += entity; touch(entity) }
        entities += entity
        return entity
    }

    fun entitiesOf(type: XdEntityType<*>): List<Entity> = entities.filter { type.entityClass.isAssignableFrom(it.type.entityClass) }

    fun getEntity(id: String): Entity? = entities.firstOrNull { it.id == id }

    /** Runs the block in the current transaction, or in a new one that is flushed at its end. */
    fun <T> transactional(block: () -> T): T {
        if (current.get() != null) return block()
        val tx = Transaction()
        current.set(tx)
        try {
            return block().also { if (current.get() === tx) flush() }
        } catch (e: Throwable) {
            tx.revert()
            tx.afterCommit.clear()
            throw e
        } finally {
            current.set(null)
            tx.afterCommit.forEach { it() }
        }
    }

    /** Runs the block once the current transaction has ended with its changes kept. */
    fun afterCommit(block: () -> Unit) {
        currentTransaction().afterCommit += block
    }

    /** Ends the current transaction without keeping its changes. */
    fun abort() {
        current.get()?.apply { revert(); saved.clear(); afterCommit.clear() }
        current.set(null)
    }

    fun flush() {
        val tx = currentTransaction()
        val changed = tx.saved.keys.filter { it !in tx.deleted }
        changed.forEach { it.type.wrap(it).beforeFlush() }
        val listeners = ServiceLocator.getBeans(LocalXdListener::class.java)
        changed.filter { !it.isNew && it.changes.isNotEmpty() }.forEach { entity ->
            val old = entity.snapshot().also { snapshot -> entity.changes.forEach { (name, value) -> snapshot.values[name] = value } }
            listeners.filter { it.entityClass.isAssignableFrom(entity.type.entityClass) }.forEach {
                @Suppress("UNCHECKED_CAST")
                (it as LocalXdListener<XdEntity>).updatedSync(entity.type.wrap(old), entity.type.wrap(entity))
            }
        }
        changed.forEach { it.changes.clear(); it.isNew = false }
        tx.saved.clear()
        tx.created.clear()
        tx.deleted.clear()
    }
}
