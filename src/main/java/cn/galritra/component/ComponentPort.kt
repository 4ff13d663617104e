/*
 * Marker for functions and property accessors, kept at runtime, carrying a name and event names.
 */
package cn.galritra.component

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ComponentPort(
    val name: String = "",
    val onEvents: Array<String> = []
)
