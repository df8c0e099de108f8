// Stand-in for the host's permission check: a user holds a set of permissions.
package jetbrains.charisma.persistent.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import javax.ws.rs.ForbiddenException

fun hasPermission(user: XdUser, permission: Permission) = permission.name in user.permissions.orEmpty().split(",")

fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException()
}
