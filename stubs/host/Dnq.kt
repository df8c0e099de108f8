// Stand-in for the host's typed entity layer: entity types, property and link delegates over the
// in-memory entity store.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientEntityStore
import kotlinx.dnq.link.DeletePolicies
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import java.lang.reflect.ParameterizedType
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdEntity(val entity: Entity) {
    open fun beforeFlush() {}

    open fun delete() = entity.delete()

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()
}

abstract class XdEntityType<out T : XdEntity>(val entityType: String) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<out XdEntity> by lazy {
        generateSequence<Class<*>>(javaClass) { it.superclass }
                .mapNotNull { it.genericSuperclass as? ParameterizedType }
                .first().actualTypeArguments[0] as Class<out XdEntity>
    }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = entity.type.entityClass.getConstructor(Entity::class.java).newInstance(entity) as T

    /**
     * Xodus-DNQ queries are lazy and are read when iterated; this stub filters the entity list
     * once, when all() is called, so entities made later are missing from the result.
     */
    fun all(): XdQuery<T> = XdQuery(TransientEntityStore.entitiesOf(this))
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, container: Any? = null) : XdEntityType<T>(entityType) {
    open fun new(init: T.() -> Unit = {}): T = wrap(TransientEntityStore.newEntity(this)).apply(init)
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty("name") as String
}

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String, container: Any? = null) : XdNaturalEntityType<T>(entityType, container) {
    /** The entity of the field's name, created on first use. */
    protected fun enumField(init: T.() -> Unit): ReadOnlyProperty<Any?, T> = object : ReadOnlyProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = valueOf(property.name)
    }

    fun valueOf(name: String): T = TransientEntityStore.transactional {
        all().toList().firstOrNull { it.name == name } ?: new { entity.setProperty("name", name) }
    }
}

private class PropertyDelegate<T>(private val default: T?, private val required: Boolean) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
            (thisRef.entity.getProperty(property.name) ?: default ?: if (required) throw IllegalStateException("${property.name} is required") else null) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setProperty(property.name, value)
}

fun xdIntProp(): ReadWriteProperty<XdEntity, Int> = PropertyDelegate(0, false)
fun xdLongProp(): ReadWriteProperty<XdEntity, Long> = PropertyDelegate(0L, false)
fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = PropertyDelegate(false, false)
fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = PropertyDelegate(null, false)
/**
 * Xodus-DNQ fails the flush when a required property is unset; this stub never checks at flush,
 * and only reading the unset property throws.
 */
fun xdRequiredStringProp(): ReadWriteProperty<XdEntity, String> = PropertyDelegate(null, true)

private class LinkDelegate<T : XdEntity, V : T?>(private val type: XdEntityType<T>, private val required: Boolean) : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V {
        val target = thisRef.entity.getProperty(property.name) as Entity?
        if (target == null && required) throw IllegalStateException("${property.name} is required")
        return target?.let { type.wrap(it) } as V
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) = thisRef.entity.setProperty(property.name, value?.entity)
}

/** Gives the link's delegate, with its delete policies kept for the owner's class. */
class LinkProvider<T : XdEntity, V : T?>(private val type: XdEntityType<T>, private val required: Boolean,
                                         private val onDelete: OnDeletePolicy?, private val onTargetDelete: OnDeletePolicy?) {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): ReadWriteProperty<XdEntity, V> {
        DeletePolicies.register(thisRef.javaClass, property.name, onDelete, onTargetDelete)
        return LinkDelegate<T, V>(type, required)
    }
}

/**
 * A required link left unset or set to null does not fail the flush here, unlike Xodus-DNQ; only
 * reading it throws.
 */
fun <T : XdEntity> xdLink1(type: XdEntityType<T>, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        LinkProvider<T, T>(type, true, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink0_1(type: XdEntityType<T>, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        LinkProvider<T, T?>(type, false, onDelete, onTargetDelete)

/**
 * Xodus-DNQ's XdMutableQuery also has remove and clear; this stub has only add.
 */
fun <T : XdEntity> xdLink0_N(type: XdEntityType<T>): ReadOnlyProperty<XdEntity, XdMutableQuery<T>> = object : ReadOnlyProperty<XdEntity, XdMutableQuery<T>> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = XdMutableQuery<T>(thisRef.entity, property.name)
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = type.wrap(this) as T
