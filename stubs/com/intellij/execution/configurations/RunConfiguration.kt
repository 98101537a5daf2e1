// Stand-in for the host platform: a run configuration.
package com.intellij.execution.configurations

interface RunConfiguration : RunProfile
