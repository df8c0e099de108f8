/*
 * Presents the last Jenkins build from properties read through the parent Jenkins.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity

open class JenkinsBuild(@get:JsonIgnore val parent: Jenkins? = null) : Entity() {
    open val id: String get() = this.parent!!.prop<Long>("jenkinsLastBuildId").toString()
    val assembled: Long? get() = this.parent!!.prop<Long>("jenkinsLastBuildDate")
    /**
     * A stored id of -1 gives a null number, while an absent id gives the text null.
     */
    val number: String? get() = if (id == "-1") null else id
}
