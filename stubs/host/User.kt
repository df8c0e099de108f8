// Stand-in for the host's user entity.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User")

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var password by xdStringProp()
    /** The names of the user's permissions, joined by commas. */
    var permissions by xdStringProp()
    open val isSystem = false
}
