// Stand-in for the host's typed entity layer: queries over the in-memory entity store.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity

open class XdQuery<out T : XdEntity>(val entityIterable: Iterable<Entity>)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = entityIterable.map { it.type.wrap(it) as T }

/** A to-many link of an entity. */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val name: String) :
        XdQuery<T>(@Suppress("UNCHECKED_CAST") (owner.getProperty(name) as List<Entity>? ?: emptyList())) {
    fun add(value: T) = owner.setProperty(name, entityIterable.toList() + value.entity)
}
