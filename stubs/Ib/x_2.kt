// Stand-in for the host's JS-record runtime: marks a class as a JS record.
package Ib

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class x_2
