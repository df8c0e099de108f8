/*
 * Runs on a cron schedule taken from the trigger settings, and on each run processes every Jenkins
 * server that is both enabled and currently allowed to fetch.
 */
package jetbrains.youtrack.jenkins

import jetbrains.charisma.main.LocalScoped
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
@LocalScoped
class JenkinsBuildsWatcher : LocalCronScheduling() {
    override fun execute() {
        XdJenkinsServer.all().toList()
            .filter { it.enabled && it.nextFetchAllowed }
            .forEach { it.process() }
    }

    override fun getCron(): String {
        // Reads the cron expression in a transaction on the transient store; findOrNew creates the
        // settings entity if none exists.
        return DnqUtils.getTransientStore().transactional {
            XdTriggerSettings.findOrNew { }.cronExpression
        }
    }


}
