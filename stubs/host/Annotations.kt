// Stand-in for the host's API annotations.
package jetbrains.youtrack.core.annotations

annotation class ApiClass
annotation class ApiJsIgnore
