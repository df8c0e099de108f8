// Stand-in for the host's build entity, given to issues.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdBuild(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBuild>("Build")

    var name by xdRequiredStringProp()
    var project by xdLink1(XdProject)
    var assembleDate by xdLongProp()
}
