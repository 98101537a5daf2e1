// Stand-in for the host platform: marks a string that needs no translation.
package com.intellij.openapi.util

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class NlsSafe
