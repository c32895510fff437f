// Stand-in for the platform's sign-in service (credentials, authorization, play services). It knows the accounts put
// on the device through addAccount (none by default), answers a credential request with no saved credential, a
// cancel, or a credential whose id token (unsigned) is made from the account, the web client id and the nonce, and
// grants access tokens and server auth codes. No network and no UI; play services are always available.
package signin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class SignInService(context: Context) {
  private val accounts = AccountManager.get(context)
  // (account id, scopes) -> the access token granted for them
  private val tokens = mutableMapOf<Pair<String, Set<String>>, String>()

  sealed interface Answer
  object NoCredential : Answer
  object Cancelled : Answer
  class Credential(
    val id: String,
    val email: String,
    val givenName: String?,
    val familyName: String?,
    val idToken: String
  ) : Answer

  val isAvailable = true

  /**
   * Offers the device's accounts (of the hosted domain, when one is given) and picks the first. With none, the
   * one-tap request finds no saved credential, and the explicit flow is closed by the user.
   */
  fun getCredential(serverClientId: String, nonce: String?, hostedDomain: String?, explicit: Boolean): Answer {
    val account = accounts.getAccountsByType(ACCOUNT_TYPE)
      .firstOrNull { hostedDomain == null || it.name.endsWith("@$hostedDomain") }
      ?: return if (explicit) Cancelled else NoCredential
    val id = idOf(account.name)
    val claims = JSONObject().put("aud", serverClientId).put("sub", id).put("email", account.name).put("nonce", nonce)
    val idToken = listOf(JSONObject().put("alg", "none"), claims)
      .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
    return Credential(id, account.name, accounts.getUserData(account, GIVEN), accounts.getUserData(account, FAMILY), idToken)
  }

  /** The access token for these scopes of the account: the one granted before, else a new one. */
  fun accessToken(accountId: String, scopes: Collection<String>): String =
    tokens.getOrPut(accountId to scopes.toSet()) { "access-${UUID.randomUUID()}" }

  /** A one-time code that the app's server exchanges for tokens. */
  fun serverAuthCode(): String = "code-${UUID.randomUUID()}"

  fun clearToken(accessToken: String) {
    tokens.values.remove(accessToken)
  }

  fun signOut() = tokens.clear()

  fun revoke(emailOrId: String) {
    tokens.keys.removeAll { it.first == emailOrId || it.first == idOf(emailOrId) }
  }

  companion object {
    private const val ACCOUNT_TYPE = "signin.account"
    private const val GIVEN = "given_name"
    private const val FAMILY = "family_name"

    /** Puts an account on the device, as the device's account settings would. */
    fun addAccount(context: Context, email: String, givenName: String?, familyName: String?) {
      val account = Account(email, ACCOUNT_TYPE)
      AccountManager.get(context).run {
        addAccountExplicitly(account, null, null)
        setUserData(account, GIVEN, givenName)
        setUserData(account, FAMILY, familyName)
      }
    }

    private fun idOf(email: String) = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
  }
}
