package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity

open class Jenkins(@get:JsonIgnore val parent: JenkinsChangesProcessor? = null) : Entity() {
    open val id: String get() = "jenkins"
    open val lastChangeId: Long? get() = prop<Long>("jenkinsLastChangeId")
    open val job: JenkinsJob get() = JenkinsJob(prop<String>("job"))
    /**
     * Never null as written: a build wrapper is always returned, even when no build id is stored.
     */
    open val lastBuild: JenkinsBuild? get() = JenkinsBuild(this)
    open val view: JenkinsView get() = JenkinsView(prop<String>("view"))

    // Reads a primitive property stored on the parent processor's entity
    inline fun<reified Type : Comparable<*>> prop(name: String): Type? {
        // Every property read requires a parent; a Jenkins built with the default null parent
        // throws here. Returns null when the stored property is absent, so lastChangeId and the
        // wrapped ids may be null.
        return PrimitiveAssociationSemantics.get(parent!!.entity, name, Type::class.java, null)
    }

    /**
     * Writes view and job back only when the incoming entity provides both the object and its id;
     * other fields are left untouched.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is Jenkins) {
            if (that.provides(Jenkins::view) && that.view.provides(JenkinsView::id)) {
                PrimitiveAssociationSemantics.set(parent!!.entity, "view", that.view.id, String::class.java)
            }
            if (that.provides(Jenkins::job) && that.job.provides(JenkinsJob::id)) {
                PrimitiveAssociationSemantics.set(parent!!.entity, "job", that.job.id, String::class.java)
            }
        }
    }
}
