/*
 * Checks that storing a cron expression in the trigger settings reschedules the builds watcher,
 * and that its pulls reach only an enabled server's processor. Each test writes the settings
 * through setCron in a transaction. The After hook sets them back to midnight on 1 January, so no
 * scheduled pull runs on into later tests.
 */
package jetbrains.youtrack.integration.jenkins

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.jenkins.JenkinsBuildsWatcher
import kotlinx.dnq.creator.findOrNew
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class JenkinsTriggerSettingsListenerTest {
    private val watcher = TestHost.context.getBean(JenkinsBuildsWatcher::class.java)

    /**
     * An empty match lets findOrNew reuse an existing settings entity rather than add one, so
     * every call edits the same settings.
     */
    private fun setCron(cron: String) = transactional { XdTriggerSettings.findOrNew { }.cronExpression = cron }

    @After
    fun stopSchedule() = setCron("0 0 0 1 1 *")

    @Test
    fun `a changed cron expression leads to a scheduled pull`() {
        val server = TestHost.server(TestHost.jenkins())
        val processor = TestHost.processor(server, TestHost.projects())
        setCron("*/1 * * * * *")
        assertEquals("*/1 * * * * *", watcher.trigger!!.expression)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s. The every-second cron gives several chances for a
        // pull to store build 3 before the asserts run.
        while (processor.jenkinsLastBuildId != 3 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(server.lastFetchStart > 0)
        assertEquals(3, processor.jenkinsLastBuildId)
    }

    @Test
    fun `white space does not reschedule and a disabled server is not pulled`() {
        setCron("0 0 0 1 1 *")
        val trigger = watcher.trigger
        // Only the surrounding blanks differ, so the watcher is expected to keep the very same
        // trigger object.
        setCron(" 0 0 0 1 1 * ")
        assertSame(trigger, watcher.trigger)

        val disabled = TestHost.server(TestHost.jenkins()) { enabled = false }
        val processor = TestHost.processor(disabled, TestHost.projects())
        watcher.execute()
        // 0 means the disabled server never started a fetch, and -1 is the processor's untouched
        // last build id.
        assertEquals(listOf<Any>(0L, -1), listOf(disabled.lastFetchStart, processor.jenkinsLastBuildId))
    }
}
