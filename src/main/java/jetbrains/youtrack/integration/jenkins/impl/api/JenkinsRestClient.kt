/*
 * Extends the jenkins-client JenkinsServer with the checks and lookups used by the integration.
 * testConnection returns null when the server is usable, and otherwise a localized message. It
 * reports a failed connection or login, an unsupported version, or a missing or disabled
 * last-changes plugin. Job listing flattens folders so that only leaf jobs are returned, keyed by
 * their decoded path. Lookups that would return null throw not-found exceptions instead.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

import com.google.common.base.Optional
import com.offbytwo.jenkins.JenkinsServer
import com.offbytwo.jenkins.client.JenkinsHttpConnection
import com.offbytwo.jenkins.client.util.EncodingUtils
import com.offbytwo.jenkins.client.util.UrlUtils
import com.offbytwo.jenkins.helper.JenkinsVersion
import com.offbytwo.jenkins.helper.Range
import com.offbytwo.jenkins.model.BaseModel
import com.offbytwo.jenkins.model.Build
import com.offbytwo.jenkins.model.FolderJob
import com.offbytwo.jenkins.model.Job
import com.offbytwo.jenkins.model.JobWithDetails
import com.offbytwo.jenkins.model.MainView
import com.offbytwo.jenkins.model.View
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import jetbrains.youtrack.api.l10n.localizer
import mu.KLogging

class JenkinsRestClient(private val restClient: JenkinsHttpConnection) : JenkinsServer(restClient) {
    companion object : KLogging() {
        const val FAILED_CONNECTION_VERSION_PLACEHOLDER = "UNKNOWN"
        const val UNAUTHORIZED_VERSION_PLACEHOLDER = ""
        const val MINIMUM_COMPATIBLE_VERSION_1X = "1.651.3"
        const val MINIMUM_COMPATIBLE_VERSION_2X = "2.15"
    }

    /**
     * The first matching branch wins, and any exception thrown by a check is turned into the
     * connection_test_failed message instead of reaching the caller.
     */
    fun testConnection(): String? {
        return try {
            when {
                // The version "UNKNOWN" means the connection failed, and an empty version means
                // the login was refused.
                getVersion().toString() == FAILED_CONNECTION_VERSION_PLACEHOLDER -> localizer.localizedMsg("JenkinsClient.connection_failed")
                getVersion().toString() == UNAUTHORIZED_VERSION_PLACEHOLDER -> localizer.localizedMsg("JenkinsClient.unauthorized")
                !isSupportedJenkinsVersion(getVersion()) -> localizer.localizedMsg("JenkinsClient.incompatible_version", getVersion().toString(), MINIMUM_COMPATIBLE_VERSION_1X, MINIMUM_COMPATIBLE_VERSION_2X)
                else -> {
                    val pluginManager = getPluginManager()
                    val changesPlugin = pluginManager.plugins.firstOrNull { it.shortName == "last-changes" }

                    when {
                        changesPlugin == null -> localizer.localizedMsg("JenkinsClient.no_last_changes_plugin")
                        !changesPlugin.isActive -> localizer.localizedMsg("JenkinsClient.last_changes_plugin_disabled")
                        else -> null
                    }
                }
            }
        } catch (e: Exception) {
            logger.warn("Jenkins server connection test failed", e)
            localizer.localizedMsg("JenkinsClient.connection_test_failed", e.message)
        }
    }

    private fun isSupportedJenkinsVersion(version: JenkinsVersion): Boolean {
        // Accepts 1.x from 1.651.3 up to but not including 2.0, and anything from 2.15 on; for
        // example, 1.700 passes and 2.10 fails.
        return (version.isGreaterOrEqual(MINIMUM_COMPATIBLE_VERSION_1X) && version.isLessThan("2.0")
                || version.isGreaterOrEqual(MINIMUM_COMPATIBLE_VERSION_2X))
                .also {
                    if (it) logger.debug("Connected to the compatible Jenkins version $version")
                    else logger.warn("Connected to an incompatible Jenkins version $version")
                }
    }

    val basicViews: List<View> get() {
        // Asks only for each view's name and url. Each view then gets this connection set on it so
        // that later calls on the view can reach the server.
        return restClient.get(
                "/?tree=views[name,url]", MainView::class.java
        ).views.map { view ->
            view.setClient(restClient)
            view
        }
    }

    override fun getJobs(folder: FolderJob?, view: String?): Map<String, Job> {
        // With no view the folder's own URL is fetched, and with a view its encoded "view/<name>/"
        // path is added.
        var path = UrlUtils.toBaseUrl(folder)
        var viewClass: Class<out BaseModel> = MainView::class.java
        if (view != null) {
            path += "view/" + EncodingUtils.encode(view) + "/"
            viewClass = View::class.java
        }
        val mainView = restClient.get(path, viewClass) as MainView
        return mainView.jobs
                .filter { it.name != null }
                .flatMap { flattenJobsTree(it) }
                .associateBy { getId(it) }
    }

    override fun getJob(folder: FolderJob?, jobName: String): JobWithDetails {
        return super.getJob(folder, jobName) ?: throw JobNotFoundException(jobName)
    }

    override fun getView(folder: FolderJob?, name: String): View {
        return super.getView(folder, name) ?: throw ViewNotFoundException(name)
    }

    fun getBuilds(job: String, pendingBuildRange: Range): List<Build> {
        // Builds whose details() report them as still building are left out.
        return getJob(job).getAllBuilds(pendingBuildRange).filter { !it.details().isBuilding }
    }

    private fun flattenJobsTree(root: Job): List<Job> {
        // A present Optional means the job is a folder, whose children are flattened recursively;
        // any other job is a leaf and is returned alone.
        val maybeFolder: Optional<FolderJob> = getFolderJob(root)
        return if (maybeFolder.isPresent) {
            maybeFolder.get().jobs.entries
                    .flatMap { flattenJobsTree(it.value) }
        } else {
            listOf(root)
        }
    }

    // Id is the decoded job path after the first "/job/" segment, without trailing slashes
    private fun getId(job: Job): String {
        // For example, "base/job/team/job/my%20app/" splits into "base", "team" and "my%20app/",
        // which become "team/my app/" and then "team/my app".
        val path = job.url.split("/job/")
        return path.drop(1).joinToString("/") {
            URLDecoder.decode(it, StandardCharsets.UTF_8.toString())
        }.trimEnd('/')
    }
}
