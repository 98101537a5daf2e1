// Stand-in for the host platform: something whose documentation can be shown.
package com.intellij.platform.backend.documentation

interface DocumentationTarget
