/*
 * Declares a persisted enumeration type named JenkinsChangesProcessingOption in the legacy store,
 * whose four named values are created by the companion's enum fields.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdJenkinsChangesProcessingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdJenkinsChangesProcessingOption>("JenkinsChangesProcessingOption", LegacyStoreContainer) {
        /**
         * Empty initializers give each value only its name.
         */
        val DO_NOT_ATTACH by enumField {}
        val ATTACH by enumField {}
        val ATTACH_AND_APPLY_COMMANDS by enumField {}
        val ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS by enumField {}
    }
}
