// Stand-in for the host's REST entity layer: property and link delegates.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

typealias SecurityFilter = (Entity) -> Boolean

open class DelegateProvider<T : Entity> : Entity()

/** A property stored on the bound entity under its own name, or kept as sent. */
class Property<T>(private val default: () -> T?) : ReadWriteProperty<Entity, T> {
    fun filter(filter: SecurityFilter) = this

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): T {
        val value = if (thisRef is DatabaseEntity && thisRef.isBound) thisRef.entity.getProperty(property.name) else thisRef.sent[property.name]
        return (value ?: default()) as T
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
        if (thisRef is DatabaseEntity && thisRef.isBound) thisRef.entity.setProperty(property.name, value) else thisRef.sent[property.name] = value
    }
}

fun string() = Property<String?> { null }
fun integer() = Property { 0 }
fun boolean() = Property { false }
fun string_required(default: () -> String?) = Property<String>(default)
fun <T> delegate() = Property<T> { null }

class LinkMetaData(val type: Any?, val factory: Any, val filter: SecurityFilter)

abstract class LinkDelegate<R : Entity, T : Entity>(val metaData: LinkMetaData) {
    abstract fun getValue(thisRef: R, property: KProperty<*>): T?

    abstract fun setValue(thisRef: R, property: KProperty<*>, value: T?)

    fun name(property: KProperty<*>) = property.name
}

/** A link read and written through the given delegate on a bound entity, or kept as sent. */
fun <R : Entity, T : Entity> nullableDelegate(link: () -> LinkDelegate<R, T>) = object : ReadWriteProperty<R, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T? =
            if (thisRef is DatabaseEntity && thisRef.isBound) link().getValue(thisRef, property) else thisRef.sent[property.name] as T?

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        if (thisRef is DatabaseEntity && thisRef.isBound) link().setValue(thisRef, property, value) else thisRef.sent[property.name] = value
    }
}
