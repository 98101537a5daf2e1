// Stand-in for the host platform: the settings serializer's annotation for a map property.
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class XMap
