// Stand-in for the host's scope annotation of plug-in components.
package jetbrains.youtrack.api.webr

annotation class LocalScoped
