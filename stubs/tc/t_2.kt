// Stand-in for the host's JS-record runtime: the visibility of a property or method in introspection data.
package tc

enum class t_2 {
    PUBLIC,
}
