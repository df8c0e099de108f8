// Stand-in for the host's user with every permission.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission

open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object {
        fun doInit(user: XdUser) {
            user.permissions = Permission.values().joinToString(",")
        }
    }
}
