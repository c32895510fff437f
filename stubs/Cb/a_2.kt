// Stand-in for the host's JS-record runtime: marks a property of a record as a field handed to JS.
package Cb

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class a_2
