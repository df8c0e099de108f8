// Stand-in for the host's typed entity layer: whether a property changed since the last flush.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <T : XdEntity> T.hasChanges(property: KProperty1<T, *>) = property.name in entity.changes
