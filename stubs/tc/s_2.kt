// Stand-in for the host's JS-record runtime: the type of a property in introspection data.
package tc

class s_2(
    val type: Class<*>,
    val nullable: Boolean,
    val arguments: List<s_2>,
    val owner: s_2?,
) {
    companion object {
        /** String. */
        @JvmField
        val l = s_2(String::class.java, false, emptyList(), null)

        /** String?. */
        @JvmField
        val m = s_2(String::class.java, true, emptyList(), null)

        /** A class with no type arguments. */
        fun h(type: Class<*>, nullable: Boolean, owner: s_2?) = s_2(type, nullable, emptyList(), owner)

        /** A generic class with its type arguments. */
        fun i(type: Class<*>, nullable: Boolean, arguments: List<s_2>, owner: s_2?) = s_2(type, nullable, arguments, owner)
    }
}
