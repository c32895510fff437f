// Stand-in for the host's JS-record runtime: the introspection data of a record class.
package tc

class i_2(
    val recordClass: Class<*>,
    val annotations: Array<f_2>,
    val properties: Array<k_2>,
    val methods: Array<h_2>,
    val superclassData: i_2?,
)
