/*
 * Exposes a stored Jenkins change processor as a REST resource: its server, a Jenkins view, a
 * processing option and two optional action groups. updateFrom copies an incoming resource into
 * the stored entity in a fixed order. First come the base fields and the option link, then the
 * Jenkins view, then each action group, which is created, updated or deleted. Last, updateProgress
 * is handed a block that starts an asynchronous pull. Calling the object as a function returns a
 * REST client for the processor's server.
 */
package jetbrains.youtrack.jenkins.rest

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.jenkins.client.JenkinsRestClient
import jetbrains.youtrack.jenkins.client.jenkinsClientFactory
import jetbrains.youtrack.jenkins.client.jenkinsService
import jetbrains.youtrack.jenkins.persistent.XdJenkinsBranchAction
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsServer

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

open class JenkinsChangesProcessor : ChangesProcessor(), () -> JenkinsRestClient {
    /**
     * Typed view of the underlying entity, converted again on each access.
     */
    override val xdEntity: XdJenkinsChangeProcessor get() = entity.toXd<XdJenkinsChangeProcessor>()

    companion object {
        // One delegate serves both action-group properties. The association name comes from the
        // delegated property, so each property reads and writes its own link.
        val branchActions: LinkDelegate<JenkinsChangesProcessor, JenkinsActionGroup> =
            object : LinkDelegate<JenkinsChangesProcessor, JenkinsActionGroup>(
                LinkMetaData(null, ChildEntityResourceFactory(), ChangesProcessor.securityFilter)) {

                override fun getValue(thisRef: JenkinsChangesProcessor, property: KProperty<*>): JenkinsActionGroup? {
                    return AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                        XodusDatabase.wrap(JenkinsActionGroup::class.java, it)
                    }
                }

                override fun setValue(thisRef: JenkinsChangesProcessor, property: KProperty<*>, value: JenkinsActionGroup?) {
                    val oldValue = getValue(thisRef, property)
                    // Assigning the group that is already linked writes nothing, so it is not
                    // deleted.
                    if (value == oldValue) return
                    // The old group is deleted before the link is replaced, so replacing or
                    // clearing a group removes the previous entity instead of leaving it unlinked.
                    oldValue?.delete()
                    DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                    // back link from the action group to its owning processor
                    if (value != null) {
                        DirectedAssociationSemantics.setToOne(value.entity, "buildProcessor", thisRef.entity)
                    }
                }
            }
    }

    override val server: JenkinsServer? by directed(JenkinsServer::class).filter(noopSecurityFilter())

    /**
     * A new Jenkins wrapper is built on every access.
     */
    open val jenkins: Jenkins get() = Jenkins(this)
    var defaultBranchActions: JenkinsActionGroup? by nullableDelegate { branchActions }
    var featureBranchActions: JenkinsActionGroup? by nullableDelegate { branchActions }


    var changesProcessingOption: JenkinsChangesProcessingOption? by directed()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, JenkinsChangesProcessor::changesProcessingOption)

        // Runs only when the incoming resource carries the jenkins field. If it also supplies
        // lastBuild as null, the stored entity is reset before the Jenkins fields are copied.
        if (that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::jenkins)) {
            if(that.jenkins.provides(Jenkins::lastBuild) && that.jenkins.lastBuild == null) xdEntity.reset()
            jenkins.updateFrom(that.jenkins)
        }

        if(that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::defaultBranchActions)) {
            val source = defaultBranchActions
            val target = that.defaultBranchActions
            // There are four cases. If nothing is stored and nothing is sent, the link is cleared.
            // If nothing is stored but a group is sent, a new branch-action entity is created and
            // filled. If both exist, the stored group is updated in place. If a group is stored
            // but null is sent, the stored group is deleted.
            if (source == null) {
                defaultBranchActions = if (target == null) {
                    null
                } else {
                    val created = XodusDatabase.wrap(JenkinsActionGroup::class.java, XdJenkinsBranchAction.new().entity)
                    created.updateFrom(target)
                    created
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // Same four cases as the default group, except that here the new group is filled before it
        // is assigned.
        if(that is JenkinsChangesProcessor && that.provides(JenkinsChangesProcessor::featureBranchActions)) {
            val source = featureBranchActions
            val target = that.featureBranchActions
            if (source == null) {
                if (target == null) {
                    featureBranchActions = null
                } else {
                    val created = XodusDatabase.wrap(JenkinsActionGroup::class.java, XdJenkinsBranchAction.new().entity)
                    created.updateFrom(target)
                    featureBranchActions = created
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // The block given to updateProgress starts an asynchronous pull for this processor. The
        // cast requires the stored server to be a Jenkins server entity.
        updateProgress(that) {
            jenkinsService.asyncPull(xdEntity.server as XdJenkinsServer, xdEntity)
        }
    }

    /**
     * Function-call form: gets a client from the factory for the processor's stored server. The
     * server must be a Jenkins server entity.
     */
    override fun invoke() = jenkinsClientFactory.get(xdEntity.server as XdJenkinsServer)
}
