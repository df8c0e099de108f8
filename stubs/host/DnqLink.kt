// Stand-in for the host's typed entity layer: link delete policies, kept per entity class and link.
package kotlinx.dnq.link

import java.util.concurrent.ConcurrentHashMap

enum class OnDeletePolicy { CLEAR, CASCADE }

object DeletePolicies {
    private val onDelete = ConcurrentHashMap<Pair<Class<*>, String>, OnDeletePolicy>()
    private val onTargetDelete = ConcurrentHashMap<Pair<Class<*>, String>, OnDeletePolicy>()

    fun register(owner: Class<*>, link: String, onDelete: OnDeletePolicy?, onTargetDelete: OnDeletePolicy?) {
        onDelete?.let { this.onDelete[owner to link] = it }
        onTargetDelete?.let { this.onTargetDelete[owner to link] = it }
    }

    /** Whether the target of the owner's link goes when the owner is deleted. */
    fun cascadesOnDelete(owner: Class<*>, link: String) = onDelete[owner to link] == OnDeletePolicy.CASCADE

    /** Whether the owner goes when the target of its link is deleted. */
    fun cascadesOnTargetDelete(owner: Class<*>, link: String) = onTargetDelete[owner to link] == OnDeletePolicy.CASCADE
}
