// Stand-in for the host's JS-record runtime: an annotation in introspection data, with its values.
package tc

class f_2(
    val annotationClass: Class<*>,
    val values: Map<String, Any?>,
)
