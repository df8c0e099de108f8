/*
 * Describes the last Jenkins build from values stored on the parent Jenkins resource's entity.
 */
package jetbrains.youtrack.jenkins.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity

open class JenkinsBuild(@get:JsonIgnore val parent: Jenkins? = null) : Entity() {

    override val id: String get() = "${parent!!.prop<Long>("jenkinsLastBuildId")}"

    val assembled: Long? get() = parent!!.prop<Long>("jenkinsLastBuildDate")

    /**
     * A stored id of -1 gives a null number, while a missing id becomes the text "null".
     */
    val number: String? get() = id.takeUnless { it == "-1" }
}
