// Stand-in for the native-module bridge's NullType: the one value that stands for JS null in a variant.
package com.jalderix.nitro.core

object NullType
