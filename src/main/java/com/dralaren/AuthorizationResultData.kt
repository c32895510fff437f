/*
 * Holds an authorization's access token and server auth code; either may be null.
 */
package com.dralaren

data class AuthorizationResultData(
  val accessToken: String?,
  val serverAuthCode: String?,
)
