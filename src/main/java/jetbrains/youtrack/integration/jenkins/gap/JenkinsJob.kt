package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

/**
 * A Jenkins job entity; the constructor id only seeds the default values of id and name, for
 * example "folder/build" shown as "folder / build".
 */
open class JenkinsJob(id : String? = null) : DelegateProvider<Entity>() {
    open var id: String by string_required { id }
    // Default display name: the job path with its segments separated by " / "
    var name: String by string_required { id?.split("/")?.joinToString(" / ") }
}
