// Stand-in for the host's REST errors.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(localizer.localizedMsg(key, *args))

/** A bad request naming the property when it was not sent or is blank. */
fun <E : Entity> require(entity: E, property: KProperty1<E, Any?>) {
    if (!entity.provides(property) || property.get(entity)?.toString().isNullOrBlank()) throw BadRequestException("${property.name} is required")
}
