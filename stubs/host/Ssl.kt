// Stand-in for the host's key storage: it keeps no keys, so every entry gets the default context.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp
import javax.net.ssl.SSLContext

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry")

    var keystoreAlias by xdStringProp()
}

/** The REST side of a storage entry. */
class StorageEntry : DatabaseEntity()

fun createSSLContext(key: XdStorageEntry?): SSLContext = SSLContext.getDefault()
