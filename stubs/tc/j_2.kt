// Stand-in for the host's JS-record runtime: a record that hands out its introspection data.
package tc

interface j_2 {
    fun getIntrospectionData(): i_2
}
