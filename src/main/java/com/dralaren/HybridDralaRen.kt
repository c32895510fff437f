/*
 * Sign-in module whose state is two fields: the configure() params and the signed-in user's data.
 * Every promise call except checkPlayServices runs through call(). call() rejects until
 * configure() has run and turns any exception into a rejection. signIn, createAccount and
 * presentExplicitSignIn share answer(), which asks the service for a credential and, on success,
 * stores the user. getTokens and requestScopes read that stored user, while signOut and a matching
 * revokeAccess clear it.
 */
package com.dralaren

import android.content.Context
import com.jalderix.nitro.core.NullType
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.dralaren.GetTokensResponse
import com.jalderix.nitro.dralaren.HybridDralaRenSpec
import com.jalderix.nitro.dralaren.OneTapAuthorizationResult
import com.jalderix.nitro.dralaren.OneTapConfigureParams
import com.jalderix.nitro.dralaren.OneTapResponse
import com.jalderix.nitro.dralaren.OneTapResponseType
import com.jalderix.nitro.dralaren.OneTapSuccessData
import com.jalderix.nitro.dralaren.OneTapUser
import com.jalderix.nitro.dralaren.Variant_NullType_OneTapSuccessData
import com.jalderix.nitro.dralaren.Variant_NullType_String
import signin.SignInService

/**
 * The sign-in module over the platform's sign-in service. Every call that answers with a promise, but
 * checkPlayServices, is refused until configure() has been called.
 */
class HybridDralaRen(context: Context) : HybridDralaRenSpec() {
  private val service = SignInService(context)
  /**
   * Null until configure(); while it is null, call() rejects.
   */
  private var params: OneTapConfigureParams? = null
  /**
   * Set by a successful answer(), widened by requestScopes, and cleared by signOut or a matching
   * revokeAccess.
   */
  private var signedIn: OneTapSuccessData? = null
  /**
   * One shared null variant, returned whenever there is no user data.
   */
  private val noData = Variant_NullType_OneTapSuccessData.create(NullType)

  override fun configure(params: OneTapConfigureParams) {
    this.params = params
  }

  /**
   * Does not go through call(), so it works before configure(). The promise is settled before it
   * is returned.
   */
  override fun checkPlayServices(showErrorResolutionDialog: Boolean?) = Promise<Unit>().apply {
    if (service.isAvailable) resolve(Unit) else reject(IllegalStateException("Play services are not available"))
  }

  override fun signIn() = answer(explicit = false)

  /**
   * The user is cleared only after service.signOut() returns. If that call throws, the promise is
   * rejected and the user stays.
   */
  override fun signOut() = call {
    service.signOut()
    signedIn = null
  }

  /**
   * user() throws inside call() when no one is signed in, which rejects the promise. The token is
   * asked for the stored id and scopes.
   */
  override fun getTokens() = call {
    val data = user()
    GetTokensResponse(data.idToken, service.accessToken(data.user.id, data.scopes.toList()))
  }

  override fun clearCachedAccessToken(accessTokenString: String) = call { service.clearToken(accessTokenString) }

  /**
   * Synchronous and not gated by configure(), so it gives the null variant before any sign-in.
   */
  override fun getCurrentUser() = signedIn?.let { Variant_NullType_OneTapSuccessData.create(it) } ?: noData

  /**
   * Example: stored scopes ["email"] plus requested ["email","drive"] gives ["email","drive"].
   * signedIn takes the widened scopes before authorize runs, so they stay even if the promise is
   * then rejected.
   */
  override fun requestScopes(scopes: Array<String>) = call { params ->
    val data = user()
    val granted = (data.scopes + scopes).distinct().toTypedArray()
    signedIn = data.copy(scopes = granted)
    val result = authorize(params, data.user.id, granted)
    OneTapAuthorizationResult(variant(result.accessToken), variant(result.serverAuthCode))
  }

  override fun presentExplicitSignIn() = answer(explicit = true)

  /**
   * Same path as signIn(): a non-explicit credential request.
   */
  override fun createAccount() = answer(explicit = false)

  override fun revokeAccess(emailOrUniqueId: String) = call {
    service.revoke(emailOrUniqueId)
    val person = signedIn?.user
    // Clears the stored user when the argument matches its id or its email string. Otherwise
    // signedIn is left as it is.
    if (person?.id == emailOrUniqueId || person?.email?.asSecondOrNull() == emailOrUniqueId) signedIn = null
  }

  /**
   * Maps the service's three outcomes to a response. Only a Credential stores a user; NoCredential
   * and Cancelled resolve, not reject, with null data.
   */
  private fun answer(explicit: Boolean) = call { params ->
    val nonce = params.nonce?.asSecondOrNull()
    when (val got = service.getCredential(params.webClientId, nonce, params.hostedDomain?.asSecondOrNull(), explicit)) {
      SignInService.NoCredential -> OneTapResponse(OneTapResponseType.NOSAVEDCREDENTIALFOUND, noData)
      SignInService.Cancelled -> OneTapResponse(OneTapResponseType.CANCELLED, noData)
      is SignInService.Credential -> {
        // Joins the parts that are present: given "X" and family null gives "X". Both null gives
        // "", which becomes null.
        val name = listOfNotNull(got.givenName, got.familyName).joinToString(" ").ifEmpty { null }
        // the service's accounts carry no photo
        val person = OneTapUser(got.id, variant(got.email), variant(name), variant(got.givenName), variant(got.familyName), variant(null))
        // With no scopes configured, an empty array is used.
        val scopes = params.scopes?.asSecondOrNull() ?: emptyArray()
        // authorize also fetches an access token here, but only its server auth code is kept, and
        // that code is set only with offlineAccess.
        val data = OneTapSuccessData(person, scopes, got.idToken, variant(authorize(params, got.id, scopes).serverAuthCode))
        signedIn = data
        OneTapResponse(OneTapResponseType.SUCCESS, Variant_NullType_OneTapSuccessData.create(data))
      }
    }
  }

  // Grants the scopes' access token, and with offlineAccess a server auth code.
  private fun authorize(params: OneTapConfigureParams, accountId: String, scopes: Array<String>) = AuthorizationResultData(
    service.accessToken(accountId, scopes.toList()),
    if (params.offlineAccess == true) service.serverAuthCode() else null,
  )

  /**
   * Throws inside call() bodies, so a missing user becomes a rejection.
   */
  private fun user() = signedIn ?: throw IllegalStateException("No user is signed in")

  /**
   * Maps null to the NullType variant and anything else to the string variant.
   */
  private fun variant(value: String?) = value?.let { Variant_NullType_String.create(it) } ?: Variant_NullType_String.create(NullType)

  /** Settles a promise with what the call gives, or with its error; refused before configure(). */
  private fun <T> call(body: (OneTapConfigureParams) -> T) = Promise<T>().apply {
    try {
      // The params check sits inside try, so calling before configure() rejects rather than
      // throws.
      resolve(body(params ?: throw IllegalStateException("configure() must be called first")))
    } catch (e: Exception) {
      reject(e)
    }
  }
}
