// Stand-in for the host's permissions.
package jetbrains.youtrack.core.security

enum class Permission { ADMIN_UPDATE_APP, ADMIN_READ_APP, UPDATE_PROJECT }
