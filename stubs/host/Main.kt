// Stand-in for the host's REST helpers of plug-in resources.
package jetbrains.charisma.main

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

typealias LocalScoped = jetbrains.youtrack.api.webr.LocalScoped

val gapStoreProvider: () -> TransientEntityStore = { TransientEntityStore }

/** The stored entity behind a REST entity. */
fun <T : XdEntity> entityDelegate(resource: Any? = null) = object : ReadOnlyProperty<DatabaseEntity, T> {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T = thisRef.entity.toXd()
}

fun noopSecurityFilter(): SecurityFilter = { true }
