/*
 * Checks the stored entities' defaults and one change rule. A new processor is enabled, with
 * option ATTACH_AND_APPLY_COMMANDS and last build id -1. Its default actions process related and
 * matching issues, and its feature actions do neither but share the default query. A new server
 * has time-outs of 300. Changing the job resets the last build id, while changing the view keeps
 * it. The Jenkins user has login and password starting with jenkins_.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.jenkins.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PersistentRulesTest {
    @Test
    fun `new entities take their defaults and a changed job resets the last build id`() {
        val server = TestHost.server("http://127.0.0.1:1/")
        val processor = TestHost.processor(server, TestHost.projects())
        transactional {
            val default = processor.defaultBranchActions
            val feature = processor.featureBranchActions!!
            assertEquals(listOf(true, true, true, processor, processor), listOf(processor.enabled, default.processRelatedIssues, default.processMatchingIssues, default.buildProcessor, feature.buildProcessor))
            assertEquals(listOf(false, false, default.query), listOf(feature.processRelatedIssues, feature.processMatchingIssues, feature.query))
            assertEquals(listOf(XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS, -1), listOf(processor.changesProcessingOption, processor.jenkinsLastBuildId))
            processor.jenkinsLastBuildId = 7
        }
        // The view change keeps 7, and the job change after it resets the id to -1.
        transactional { processor.view = "Backend" }
        assertEquals(7, processor.jenkinsLastBuildId)
        transactional { processor.job = "nightly build" }
        assertEquals(-1, processor.jenkinsLastBuildId)

        assertEquals(listOf(true, 300, 300), listOf(server.enabled, server.socketTimeOut, server.readTimeOut))
        assertEquals(10, TestHost.server("http://127.0.0.1:1/") { socketTimeOut = 10 }.socketTimeOut)

        val user = XdJenkinsUser.get()
        // A second get gives back the same user, not a new one.
        assertEquals(listOf(user, "Jenkins"), listOf(XdJenkinsUser.get(), user.fullName))
        assertTrue(user.login.startsWith("jenkins_") && user.password!!.startsWith("jenkins_"))
    }
}
