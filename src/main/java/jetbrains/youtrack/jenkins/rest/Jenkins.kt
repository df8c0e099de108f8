/*
 * Presents Jenkins settings kept as primitive properties on the parent processor's database entity
 * as a REST resource. Getters read those properties through prop, and updateFrom writes the view
 * and job ids back to the same entity. Every property access dereferences parent, so a Jenkins
 * built without one fails on first read or update.
 */
package jetbrains.youtrack.jenkins.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity

open class Jenkins(@get:JsonIgnore val parent: JenkinsChangesProcessor? = null) : Entity() {

    override val id: String get() = "jenkins"

    open val lastChangeId: Long? get() = prop<Long>("jenkinsLastChangeId")

    open val job: JenkinsJob get() = JenkinsJob(prop<String>("job"))

    /**
     * Returns a new JenkinsBuild on each call, which reads its values back through this instance's
     * prop.
     */
    open val lastBuild: JenkinsBuild? get() = JenkinsBuild(this)

    open val view: JenkinsView get() = JenkinsView(prop<String>("view"))

    // Reads a primitive property of the backing database entity
    inline fun <reified Type : Comparable<*>> prop(name: String): Type? =
        PrimitiveAssociationSemantics.get(parent!!.entity, name, Type::class.java, null) as Type?

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is Jenkins) {
            // Each field is written only when the incoming resource provides it, so omitted fields
            // keep their stored values.
            if (that provides Jenkins::view && that.view provides JenkinsView::id) PrimitiveAssociationSemantics.set(parent!!.entity, "view", that.view.id, String::class.java)
            if (that provides Jenkins::job && that.job provides JenkinsJob::id) PrimitiveAssociationSemantics.set(parent!!.entity, "job", that.job.id, String::class.java)
        }
    }
}
