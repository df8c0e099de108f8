// Stand-in for the host's REST side of build integrations: a branch's actions.
package jetbrains.youtrack.integration.gap.ci

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction

abstract class AbstractBranchAction : DatabaseEntity() {
    abstract val xdEntity: XdAbstractBranchAction

    var command: String? by string()
    var query: String? by string()
    var relatedIssuesQueryFilter: String? by string()
    var processRelatedIssues: Boolean by boolean()
    var processMatchingIssues: Boolean by boolean()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, AbstractBranchAction::command)
        apply(that, AbstractBranchAction::query)
        apply(that, AbstractBranchAction::relatedIssuesQueryFilter)
        apply(that, AbstractBranchAction::processRelatedIssues)
        apply(that, AbstractBranchAction::processMatchingIssues)
    }
}
