// Stand-in for the host's REST entity layer: a resource over a sequence of entities.
package jetbrains.gap.resource.components

interface SequenceGetter<T> {
    val all: Sequence<T>

    fun getElementResource(element: T): Any
}
