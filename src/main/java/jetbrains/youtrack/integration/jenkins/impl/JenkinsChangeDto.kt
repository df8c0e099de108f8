/*
 * Carries one Jenkins commit as a common change DTO. The main constructor copies the timestamp,
 * comment, affected file count and commit id from the change item, and takes the build number as
 * the change id. The entity hooks then write that id, parsed as a number, onto the stored change.
 */
package jetbrains.youtrack.integration.jenkins.impl

import com.offbytwo.jenkins.model.BuildChangeSetItem
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO

class JenkinsChangeDto : CommonChangeDTO {

    private val mapping: XdJenkinsChangeProcessor?

    override fun createNewEntity(applyCommand: Boolean): XdVcsChange {
        val change = super.createNewEntity(applyCommand)
        // Fails if id is still null, so the no-argument constructor needs id assigned before this
        // call; a non-numeric id also fails to parse.
        change.id = id!!.toLong()
        return change
    }

    override fun appendToExistingEntity(change: XdVcsChange) {
        // Only the id is written here; a null id leaves the existing change untouched.
        id?.let {
            change.id = it.toLong()
        }
    }

    constructor(user: XdUser?, reason: XdNoUserReason?, commit: BuildChangeSetItem, mapping: XdJenkinsChangeProcessor, id: String) :
        super(null, mapping, user, reason, commit.author.fullName) {
        this.date = commit.timestamp.toLong()
        this.id = id
        // substitute the commit id for the ${revision} placeholder
        this.comment = commit.comment?.replace("\${revision}", commit.commitId)
        // Counts affected paths, so a commit touching three paths gives 3.
        this.files = commit.affectedPaths.size
        this.mapping = mapping
        this.version = commit.commitId
    }

    constructor() {
        mapping = null
    }
}
