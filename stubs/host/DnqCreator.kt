// Stand-in for the host's typed entity layer: the first entity of a type, or a new one.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList

fun <T : XdEntity> XdNaturalEntityType<T>.findOrNew(init: T.() -> Unit): T = all().toList().firstOrNull() ?: new(init)
