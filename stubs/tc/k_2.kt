// Stand-in for the host's JS-record runtime: a property in introspection data, reached by index through its accessor.
package tc

class k_2(
    val name: String,
    val visibility: t_2,
    val annotations: Array<f_2>,
    val type: s_2,
    val index: Int,
    val accessor: l_2,
    val isStatic: Boolean,
    val isMutable: Boolean,
    val isOptional: Boolean,
)
