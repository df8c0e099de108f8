/*
 * Holds one set of actions that a Jenkins change processor runs for each incoming build: recording
 * the build as a builds bundle element, finding issues by a query with filled-in build-time
 * placeholders, and handling the build's related issues. apply is the entry point and runs these
 * steps in a fixed order, each gated by its own flag. Both issue paths end in processIssue. It
 * works under a temporary server principal and an event marker, sets the build field, runs the
 * command, and flushes on success or reverts on any exception. Progress messages and logs go
 * through the linked buildProcessor.
 */
package jetbrains.youtrack.jenkins.persistent

import jetbrains.charisma.customfields.complex.build.multiBuildFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.Constraints
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.integration.build.CommonBuildDTO
import jetbrains.youtrack.integration.service.buildsProvider
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone

class XdJenkinsActionGroup(entity: Entity) : XdEntity(entity) {
    /**
     * Required link; deleting the processor cascades and deletes this group.
     */
    var buildProcessor: XdJenkinsChangeProcessor by xdLink1(XdJenkinsChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)

    var processRedBuilds: Boolean by xdBooleanProp()
    var processMatchingIssues: Boolean by xdBooleanProp()
    var processRelatedIssues: Boolean by xdBooleanProp()
    var addEachBuild: Boolean by xdBooleanProp()

    /**
     * Before parsing for each issue, every literal "${build}" is replaced with the build number.
     */
    var command: String? by xdStringProp(trimmed = true)
    /**
     * May hold the buildsProvider placeholders for the build start time and the previous build
     * time; a null or blank query turns the matching-issues step into a no-op.
     */
    var query: String? by xdStringProp(trimmed = true)
    /**
     * Cleared when the field is deleted; while null, no build element is created and no issue
     * field is set.
     */
    var buildField: XdBundleProjectCustomField? by xdLink0_1(XdBundleProjectCustomField, onDelete = OnDeletePolicy.CLEAR)

    companion object : XdNaturalEntityType<XdJenkinsActionGroup>("JenkinsActionGroup", LegacyStoreContainer)

    /**
     * A null buildField passes; a field that is not among the project's fields raises a constraint
     * validation exception with a localized message.
     */
    fun assertMatchesProject(project: XdProject) {
        buildField?.let { field ->
            if (field !in project.fields) throw ConstraintsValidationException(UserConstraintValidationException(localizer.localizedMsg("XdJenkinsActionGroup.bad_build_field")))
        }
    }

    /**
     * Each step calls findOrCreateBuild on its own, so the same build name resolves to one bundle
     * element however many flags are set.
     */
    fun apply(build: CommonBuildDTO) {
        if (addEachBuild) findOrCreateBuild(build)
        if (processMatchingIssues) processIssuesMatchingQuery(build)
        if (processRelatedIssues) processRelatedIssues(build)
    }

    /**
     * Returns null without a buildField. The element name is the build number passed through
     * Constraints.unforbidPath. The cast fails if the bundle is not a builds bundle. assembleDate
     * is overwritten with the build start time on every call.
     */
    private fun findOrCreateBuild(buildDto: CommonBuildDTO): XdBuild? {
        return buildField?.let { buildField ->
            val buildName = Constraints.unforbidPath(buildDto.number)
            val bundle = buildField.bundle as XdBuildsBundle
            val build = bundle.findOrCreateElement(buildName)
            build.assembleDate = buildDto.start
            build
        }
    }

    /**
     * The previous-build placeholder gets jenkinsLastBuildDate plus 1000 ms, so a last build at
     * 10:00:00.000 is printed as 10:00:01.
     */
    private fun processIssuesMatchingQuery(build: CommonBuildDTO) {
        // Final query string
        val query = transformQuery(buildProcessor.jenkinsLastBuildDate + 1000, build)

        val progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_resolved_issues_for_build_{0}", query, build.number)
        buildProcessor.progressMessage = progressMessage
        // The progress message is stored even when the query is blank and nothing is searched.
        if (query.isBlank()) return

        val user = ServiceLocator.getBean("teamcityUser") as Entity
        val manager = principalManager
        val issues = try {
            // The search runs as the "teamcityUser" bean, and finally restores the principal even
            // if the search throws.
            manager.setTemporaryServerPrincipal(user)
            requestBuilderFactory
                    .newRequestBuilder(query, buildProcessor.project.entity)
                    .secure()
                    .issues().map { it.toXd<XdIssue>() }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }

        if (issues.isNotEmpty()) {
            buildProcessor.logInfo("Processing issues matching query '$query': ${issues.joinToString { it.idReadable }}")
            val youTrackBuild = findOrCreateBuild(build)
            // Flushing before each issue stores earlier changes, including the created build,
            // before that issue's own processing, which may revert.
            issues.forEach { issue -> flush(); processIssue(issue, youTrackBuild, build) }
        }
    }

    /**
     * Both timestamps are converted to the application's default time zone and printed with the
     * "parsableTimeFormat" formatter in the localizer's locale. Every occurrence of each
     * placeholder is replaced.
     */
    private fun transformQuery(prevBuildDate: Long, buildDto: CommonBuildDTO): String {
        if (query.isNullOrBlank()) return ""
        val tz: DateTimeZone = DateTimeZone.forID(xdApplicationMetaData.defaultTimeZoneId)
        val formatString = DateFormats.getFormatter("parsableTimeFormat")

        fun printTime(timestamp: Long): String = DateTimeOperations.print(
            DateTimeOperations.convert(timestamp, tz),
            formatString, localizer.locale
        )

        return query!!.replace(buildsProvider.buildTimePlaceholder, printTime(buildDto.start))
            .replace(buildsProvider.prevBuildTimePlaceholder, printTime(prevBuildDate))
    }

    private fun processRelatedIssues(build: CommonBuildDTO) {
        val progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_teamcity_related_issues_for_build_{0}", build.number)
        buildProcessor.progressMessage = progressMessage
        // With no related issues, no build element is created.
        if (build.relatedIssues.isEmpty()) return
        val youtrackBuild = findOrCreateBuild(build)
        buildProcessor.logInfo("Processing related issues : ${build.relatedIssues.joinToString()}")

        // Ids that find no issue, issues from another project, and unresolved issues are skipped
        // without logging.
        build.relatedIssues.asSequence()
                .mapNotNull { XdIssue.findById(it) }
                .filter { it.project == buildProcessor.project }
                .filter { it.isResolved }
                .forEach { issue -> processIssue(issue, youtrackBuild, build) }
    }

    private fun addOrReplaceBuild(issue: XdIssue, build: XdBuild?) {
        val buildField = buildField ?: return
        val prototype = buildField.prototype
        // A multi-build field gets the build appended to its current values. A single-build field
        // is set only while it is empty, so an existing value is kept.
        if (prototype.type == multiBuildFieldType) {
            val builds = multiBuildFieldType.getValues(issue.entity, prototype.entity) + build
            prototype.setValue(issue, builds)
        } else if (prototype.type.getValue(issue.entity, prototype.entity) == null) {
            prototype.setValue(issue, build)
        }
    }

    private fun processIssue(issue: XdIssue, youtrackBuild: XdBuild?, buildDto: CommonBuildDTO) {
        // The marker is added inside the try and removed in the outer finally, whether the work
        // succeeds or fails.
        val eventMarker = ServiceLocator.getBean("teamcityChangeEventMarker") as EventMarker

        try {
            val user = ServiceLocator.getBean("teamcityUser") as Entity
            val manager = principalManager
            try {
                manager.setTemporaryServerPrincipal(user)
                eventMarker.add()
                addOrReplaceBuild(issue, youtrackBuild)
                command
                    ?.replace("\${build}", buildDto.number)
                    ?.let { command ->
                        val issueCommands =
                            commandService.parse(command, issue.entity)
                        issueCommands.execute(false)
                        // Command errors are only logged and do not throw, so the flush below
                        // still runs.
                        if (issueCommands.hasErrors()) buildProcessor.logError("Failed to apply command '$command' to ${issue.idReadable}")
                    }

                flush()
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }
        } catch (e: Exception) {
            // Any exception from setting the field, the command or the flush reverts pending
            // changes and is logged, not rethrown, so the remaining issues are still processed.
            revert()
            buildProcessor.logException(e, "Failed to set Fixed in Build field or apply command from mapping", false, false)
        } finally {
            eventMarker.remove()
        }
    }
}
