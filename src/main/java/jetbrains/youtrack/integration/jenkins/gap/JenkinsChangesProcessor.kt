/*
 * Exposes a stored Jenkins changes processor as a REST resource, reading and writing its server,
 * Jenkins state, default and feature branch action groups and processing option through delegates
 * backed by the entity store. updateFrom merges an incoming resource in a fixed order: processing
 * option, then Jenkins state, then each action group, and finally a progress update that starts an
 * asynchronous pull. The class also serves as a function that returns the REST client for its
 * server.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.jenkins.impl.jenkinsClientFactory
import jetbrains.youtrack.integration.jenkins.impl.jenkinsService
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsRestClient
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsBranchAction
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
open class JenkinsChangesProcessor : ChangesProcessor(), () -> JenkinsRestClient {

    override val xdEntity: XdJenkinsChangeProcessor by entityDelegate()
    override val server: JenkinsServer? by directed(JenkinsServer::class).filter(noopSecurityFilter())
    open val jenkins: Jenkins
        get() = Jenkins(this)
    /**
     * Both action-group properties share the branchActions delegate, which keys the stored link by
     * name(property), so each property reads and writes its own association.
     */
    var defaultBranchActions: JenkinsActionGroup? by nullableDelegate { branchActions }
    var featureBranchActions: JenkinsActionGroup? by nullableDelegate { branchActions }
    var changesProcessingOption: JenkinsChangesProcessingOption? by directed(JenkinsChangesProcessingOption::class)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        applyLink(that, JenkinsChangesProcessor::changesProcessingOption)
        if (that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::jenkins)) {
            // An incoming lastBuild that is sent but null resets the stored processor before the
            // Jenkins state is copied, so the copy lands on the reset entity.
            if (that.jenkins.provides(Jenkins::lastBuild) && that.jenkins.lastBuild == null) {
                xdEntity.reset()
            }
            Jenkins(this).updateFrom(that.jenkins)
        }
        if (that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::defaultBranchActions)) {
            val thisValue = defaultBranchActions
            val thatValue = that.defaultBranchActions
            when {
                // With no stored group, a new branch-action entity is created, wrapped and filled
                // from the incoming group; if the incoming group is also null, null is assigned,
                // which setValue treats as a no-op because it equals the old value.
                thisValue == null -> defaultBranchActions = thatValue?.let { (XodusDatabase.wrap(JenkinsActionGroup::class.java, XdJenkinsBranchAction.new().entity) as JenkinsActionGroup).apply { updateFrom(thatValue) } }
                // An existing group is updated in place when a value arrives, and deleted when the
                // incoming value is null.
                thatValue != null -> thisValue.updateFrom(thatValue)
                else -> thisValue.delete()
            }
        }
        if (that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::featureBranchActions)) {
            val thisValue = featureBranchActions
            val thatValue = that.featureBranchActions
            when {
                thisValue == null -> featureBranchActions = thatValue?.let { (XodusDatabase.wrap(JenkinsActionGroup::class.java, XdJenkinsBranchAction.new().entity) as JenkinsActionGroup).apply { updateFrom(thatValue) } }
                thatValue != null -> thisValue.updateFrom(thatValue)
                else -> thisValue.delete()
            }
        }
        // The pull runs on the processor's server, which is cast to XdJenkinsServer and fails with
        // a ClassCastException if it is another kind of server.
        updateProgress(that) { jenkinsService.asyncPull(this@JenkinsChangesProcessor.xdEntity.server as XdJenkinsServer, this@JenkinsChangesProcessor.xdEntity) }
    }

    override fun invoke(): JenkinsRestClient {
        // The client comes from the shared factory for this processor's server, so each invocation
        // looks it up again instead of caching it.
        return jenkinsClientFactory.get(this.xdEntity.server as XdJenkinsServer)
    }

    companion object {
        val branchActions: LinkDelegate<JenkinsChangesProcessor, JenkinsActionGroup> = object : LinkDelegate<JenkinsChangesProcessor, JenkinsActionGroup>(LinkMetaData(null, ChildEntityResourceFactory(), ChangesProcessor.securityFilter)) {
            override fun getValue(thisRef: JenkinsChangesProcessor, property: KProperty<*>): JenkinsActionGroup? {
                // The child group is read from the to-one association named after the property; an
                // absent link yields null rather than an empty group.
                val xdChild: Entity? = AssociationSemantics.getToOne(thisRef.entity, name(property))
                return xdChild?.let { XodusDatabase.wrap(JenkinsActionGroup::class.java, xdChild) as JenkinsActionGroup }
            }

            override fun setValue(thisRef: JenkinsChangesProcessor, property: KProperty<*>, value: JenkinsActionGroup?) {
                val oldValue = getValue(thisRef, property)
                // Returning early on an equal value keeps the old group from being deleted when
                // the same group is reassigned.
                if (value == oldValue) {
                    return
                }
                // The previous group is deleted before the new link is set, so replacing a group
                // never leaves an orphaned child entity behind.
                oldValue?.delete()
                DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                if (value != null)
                    // The new group gets a back-link named "buildProcessor" to this processor, so
                    // the child entity can reach its owner.
                    DirectedAssociationSemantics.setToOne(value.entity, "buildProcessor", thisRef.entity)
            }
        }

    }
}
