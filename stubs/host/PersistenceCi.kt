// Stand-in for the host's build integration entities.
package jetbrains.youtrack.integration.persistence.ci

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

interface BuildProcessor

abstract class XdAbstractBranchAction(entity: Entity) : XdEntity(entity) {
    var command by xdStringProp()
    var query by xdStringProp()
    var relatedIssuesQueryFilter by xdStringProp()
    var processRelatedIssues by xdBooleanProp()
    var processMatchingIssues by xdBooleanProp()

    /** The stand-in keeps no per-project commands or queries, so every action matches. */
    fun assertMatchesProject(project: XdProject) {}
}
