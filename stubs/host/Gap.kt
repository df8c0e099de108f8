// Stand-in for the host's REST entity layer: an entity is bound to a stored entity, or is an
// incoming object that keeps what was sent.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter

open class Entity {
    /** The values sent on an incoming object, by property name. */
    val sent = HashMap<String, Any?>()

    /** Whether the property was sent, or is overridden by the incoming object's own class. */
    open fun provides(property: KProperty<*>): Boolean {
        val getter = property.javaGetter ?: return property.name in sent
        return property.name in sent || javaClass.getMethod(getter.name).declaringClass != getter.declaringClass
    }

    open fun updateFrom(that: Entity) {}
}

/** Copies the property from the incoming object when it was sent. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity> E.apply(that: Entity, property: KMutableProperty1<E, out Any?>) {
    if (that.provides(property)) (property as KMutableProperty1<E, Any?>).set(this, property.get(that as E))
}

interface Resource<T>
