/*
 * Exposes a Jenkins branch action as a REST entity, with its persistent entity resolved through
 * the entity delegate.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.gap.ci.AbstractBranchAction
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsBranchAction

open class JenkinsActionGroup : AbstractBranchAction() {
    override val xdEntity: XdJenkinsBranchAction by entityDelegate(this)

}
