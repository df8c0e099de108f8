/*
 * Stores a Jenkins branch action under the entity type name "JenkinsActionGroup", linked to
 * exactly one change processor.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.XdNaturalEntityType

class XdJenkinsBranchAction(entity: Entity) : XdAbstractBranchAction(entity) {

  companion object : XdNaturalEntityType<XdJenkinsBranchAction>("JenkinsActionGroup", LegacyStoreContainer)

  /**
   * Required link: deleting the processor also deletes this action.
   */
  var buildProcessor by xdLink1(XdJenkinsChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)

}
