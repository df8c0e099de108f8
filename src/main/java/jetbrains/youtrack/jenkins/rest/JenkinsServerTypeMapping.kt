/*
 * Adapts raw Xodus entities to the single JenkinsServer type for the REST TypeMapping, wrapping
 * them through XodusDatabase.
 */
package jetbrains.youtrack.jenkins.rest

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping

public object JenkinsServerTypeMapping : TypeMapping {
    /**
     * Built once, so getAllTypes returns this same one-element list on every call.
     */
    private val allTypes: List<Class<JenkinsServer>> = listOf(JenkinsServer::class.java)

    override fun getAllTypes(): List<Class<JenkinsServer>> = allTypes

    override fun wrap(it: Entity): JenkinsServer = XodusDatabase.wrap(JenkinsServer::class.java, it)

    /**
     * First is the supertype, second is JenkinsServer.
     */
    fun getSuperType(): Pair<Class<BasePersistentClassImpl>, Class<JenkinsServer>> =
            BasePersistentClassImpl::class.java to JenkinsServer::class.java

}
