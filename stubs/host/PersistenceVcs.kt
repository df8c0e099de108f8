// Stand-in for the host's VCS change entities.
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange")

    var id by xdLongProp()
    var version by xdStringProp()
    var comment by xdStringProp()
    var date by xdLongProp()
    var files by xdIntProp()
    var userName by xdStringProp()
    var user by xdLink0_1(XdUser)
    var noUserReason: XdNoUserReason?
        get() = entity.getProperty("noUserReason") as XdNoUserReason?
        set(value) = entity.setProperty("noUserReason", value)
    var processor by xdLink0_1(XdVcsChangeProcessor)
}

class XdPullRequest(entity: Entity) : XdEntity(entity)
