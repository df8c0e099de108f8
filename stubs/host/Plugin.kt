// Stand-in for the host's plug-in resource under a project.
package jetbrains.charisma.plugin

interface PluginResource<T> {
    val path: String
}
