// Stand-in for the host's update listener, called by the store's flush.
package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import java.lang.reflect.ParameterizedType

abstract class LocalXdListener<T : XdEntity> {
    val entityClass: Class<*> get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>

    open fun updatedSync(old: T, current: T) {}
}
