// Stand-in for the host's REST helpers: singleton entities and values sent or stored.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KProperty1

open class SingletonEntity : Entity()

/** The sent value, else the stored entity's, found by the sent id. */
fun <E : DatabaseEntity> getFromPojoOrFind(pojo: E, property: KProperty1<E, String?>, blankIsMissing: Boolean): String? {
    val sent = property.get(pojo)
    if (pojo.provides(property) && !(blankIsMissing && sent.isNullOrBlank())) return sent
    return pojo.find()?.let { property.get(it) }
}
