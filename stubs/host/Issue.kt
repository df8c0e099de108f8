// Stand-in for the host's projects and issues.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project")

    var shortName by xdRequiredStringProp()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue")

    var idReadable by xdRequiredStringProp()
    var project by xdLink1(XdProject)
    var resolved by xdBooleanProp()
    val vcsChanges by xdLink0_N(XdVcsChange)
    val builds by xdLink0_N(XdBuild)

    /** The commands given to this issue, in order; the stand-in keeps them and parses none. */
    @Suppress("UNCHECKED_CAST")
    val appliedCommands: List<String> get() = entity.getProperty("appliedCommands") as List<String>? ?: emptyList()

    fun applyCommand(command: String) = entity.setProperty("appliedCommands", appliedCommands + command)
}
