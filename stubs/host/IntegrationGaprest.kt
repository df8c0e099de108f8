// Stand-in for the host's older package name of the project processors resource.
package jetbrains.youtrack.integration.gaprest

typealias ProjectChangesProcessorsResource = jetbrains.youtrack.integration.gap.ProjectChangesProcessorsResource
