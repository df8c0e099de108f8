/*
 * Reacts to updates of build server settings. When the stored cron expression changes by more than
 * surrounding whitespace, it writes the new value to both the security log and the regular log. It
 * then asks the Jenkins builds watcher to reschedule.
 */
package jetbrains.youtrack.integration.jenkins

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.jenkins.JenkinsBuildsWatcher
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class JenkinsTriggerSettingsListener : LocalXdListener<XdBuildServerSettings>() {

    @Autowired
    lateinit var jenkinsBuildsWatcher: JenkinsBuildsWatcher

    companion object : KSecurityLogging()

    override fun updatedSync(old: XdBuildServerSettings, current: XdBuildServerSettings) {
        /**
         * The change flag is checked before any values are read, so edits to other settings never
         * reach the trim comparison.
         */
        if (old.hasChanges(XdBuildServerSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression

            // Whitespace-only edits do not trigger a reschedule
            if (oldValue.trim() != newValue.trim()) {
                securityLogger.info { "Jenkins cron expression changed to: " + newValue }

                logger.info { "[Settings] Jenkins cron expression changed to:  " + newValue }
                // Rescheduling happens only after both log lines are written.
                jenkinsBuildsWatcher.reschedule()
            }
        }
    }
}
