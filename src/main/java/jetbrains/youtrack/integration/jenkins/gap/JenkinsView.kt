/*
 * Represents one Jenkins view as a REST entity with a required id. Its description comes from the
 * fetched View, and its jobs are fetched on demand through the rest supplier.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.offbytwo.jenkins.model.View

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsRestClient

import mu.KLogging

open class JenkinsView(

        id: String? = null,

        val data: View? = null,

        @field:JsonIgnore
        val rest: (() -> JenkinsRestClient)? = null) : DelegateProvider<Entity>() {

    open var id by string_required { id }

    /**
     * Fails with a localized bad request when the view was built without fetched data.
     */
    open val description: String
        get() = data?.description ?: throw LocalizedBadRequestException("JenkinsView.view_not_fetched_from_Jenkins")

    fun getJobs(): List<JenkinsJob> {
        try {
            // Each call queries Jenkins again and keeps only the job names; a null supplier or a
            // client error is rethrown as BadRequestException.
            return rest!!().getJobs(id).entries.map { JenkinsJob(it.key) }
        } catch (e: Exception) {
            throw BadRequestException(e.message, e)
        }
    }

    companion object : KLogging()
}
