/*
 * Persistent set of Jenkins branch actions, stored under the entity type name JenkinsActionGroup.
 * Each one must link to exactly one change processor and is deleted along with that processor.
 */
package jetbrains.youtrack.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.builds.XdAbstractBranchAction
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

class XdJenkinsBranchAction(entity: Entity) : XdAbstractBranchAction(entity) {
    companion object : XdNaturalEntityType<XdJenkinsBranchAction>("JenkinsActionGroup", LegacyStoreContainer)

    var buildProcessor by xdLink1(XdJenkinsChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)
}
