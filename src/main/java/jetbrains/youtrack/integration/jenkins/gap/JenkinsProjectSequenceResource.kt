package jetbrains.youtrack.integration.jenkins.gap

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

@Produces("application/json")
class JenkinsProjectSequenceResource(val jenkinsViews: JenkinsViews) : SequenceGetter<JenkinsView> {

    /**
     * Recomputed from jenkinsViews on every read, so it is never cached here.
     */
    override val all: Sequence<JenkinsView>
        get() = jenkinsViews.all()

    override fun getElementResource(element: JenkinsView): Any {
        // The cast throws ClassCastException for any JenkinsView that is not an Entity; the result
        // is a read-only resource.
        return ReadOnlyEntity(element as Entity)
    }
}
