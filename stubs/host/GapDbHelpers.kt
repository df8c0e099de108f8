// Stand-in for the host's REST entity layer: a link to another stored entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import javax.ws.rs.BadRequestException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class DirectedLink<T : DatabaseEntity>(private val type: KClass<T>) : ReadWriteProperty<DatabaseEntity, T?> {
    fun filter(filter: SecurityFilter) = this

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T? =
            if (thisRef.isBound) (thisRef.entity.getProperty(property.name) as jetbrains.exodus.entitystore.Entity?)?.let { XodusDatabase.wrap(type.java, it) as T }
            else thisRef.sent[property.name] as T?

    /** An incoming target is found by its id. */
    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: T?) {
        if (!thisRef.isBound) {
            thisRef.sent[property.name] = value
            return
        }
        val target = value?.let { if (it.isBound) it.entity else TransientEntityStore.getEntity(it.id ?: "") ?: throw BadRequestException("Unknown ${property.name}: ${it.id}") }
        thisRef.entity.setProperty(property.name, target)
    }
}

fun <T : DatabaseEntity> directed(type: KClass<T>) = DirectedLink(type)
