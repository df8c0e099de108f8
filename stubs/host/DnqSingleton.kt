// Stand-in for the host's typed entity layer: a type with one entity, created on first use.
package kotlinx.dnq.singleton

import jetbrains.exodus.entitystore.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, container: Any? = null) : XdNaturalEntityType<T>(entityType, container) {
    abstract fun T.initSingleton()

    @Synchronized
    fun get(): T = TransientEntityStore.transactional {
        all().toList().firstOrNull() ?: new { initSingleton() }
    }
}
