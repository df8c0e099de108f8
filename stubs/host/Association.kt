// Stand-in for the host's untyped access to stored properties and links.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object AssociationSemantics {
    /**
     * Reads the link as a property, unlike the real store, which uses getLink.
     */
    fun getToOne(entity: Entity, name: String) = entity.getProperty(name) as Entity?
}

object DirectedAssociationSemantics {
    fun setToOne(entity: Entity, name: String, target: Entity?) = entity.setProperty(name, target)
}

object PrimitiveAssociationSemantics {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(entity: Entity, name: String, type: Class<T>, default: T?): T? {
        val value = entity.getProperty(name) ?: return default
        return (if (type == Long::class.javaObjectType && value is Number) value.toLong() else value) as T
    }

    fun <T> set(entity: Entity, name: String, value: T?, type: Class<T>) = entity.setProperty(name, value)
}
