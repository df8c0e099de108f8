/*
 * Exposes a Jenkins changes processing option as an enum-style REST entity, backed by its
 * persistent entity through the delegate.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption

open class JenkinsChangesProcessingOption : EnumXdEntity() {
    override val xdEntity: XdJenkinsChangesProcessingOption by entityDelegate(this)

}
