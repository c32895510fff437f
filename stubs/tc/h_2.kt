// Stand-in for the host's JS-record runtime: a method in introspection data.
package tc

class h_2(
    val name: String,
    val visibility: t_2,
)
