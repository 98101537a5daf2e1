// Stand-in for the host platform: the extension point class under its implementation package.
package com.intellij.openapi.extensions.impl

typealias ExtensionPointImpl<T> = com.intellij.openapi.extensions.ExtensionPointImpl<T>
