// Stand-in for the host's REST entity layer: a resource that only reads its entity.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity

class ReadOnlyEntity(val entity: Entity)
