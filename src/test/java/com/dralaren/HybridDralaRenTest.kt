/*
 * Runs HybridDralaRen under Robolectric against accounts that SignInService puts on the device.
 * The first test walks the whole flow: configure, checkPlayServices, signIn, tokens, extra scopes,
 * sign-out, explicit sign-in, account creation and revoke. The other tests cover the answers when
 * the device has no account, calls refused before configure or with no signed-in user, and that
 * each way of forgetting an access token makes the next token different. An account must be added
 * and configure called before signIn.
 */
package com.dralaren

import com.jalderix.nitro.dralaren.OneTapConfigureParams
import com.jalderix.nitro.dralaren.OneTapResponseType
import com.jalderix.nitro.dralaren.Variant_NullType_Array_String_
import com.jalderix.nitro.dralaren.Variant_NullType_String
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signin.SignInService
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HybridDralaRenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = HybridDralaRen(app)
    private val email = "ada@example.com"

    /**
     * Sets the client id "web-client", a nonce and the "email" scope. The tests read these back
     * from the id token and the response, and only offlineAccess varies between calls.
     */
    private fun configure(offlineAccess: Boolean) = module.configure(OneTapConfigureParams(
        "web-client", null, offlineAccess, null, Variant_NullType_String.create("n0nce"),
        Variant_NullType_Array_String_.create(arrayOf("email")), null,
    ))

    @Test
    fun signsInWithAnAccountOnTheDeviceThroughEveryCall() {
        // The given and family names are joined with a space into the user's name checked below.
        SignInService.addAccount(app, email, "Ada", "Lovelace")
        configure(offlineAccess = true)
        // Must complete without throwing before sign-in is attempted.
        module.checkPlayServices(true).await()

        val response = module.signIn().await()
        assertEquals(OneTapResponseType.SUCCESS, response.type)
        // The success payload is read as the second alternative of the response's variant.
        val data = response.data!!.asSecondOrNull()!!
        assertEquals(email, data.user.email?.asSecondOrNull())
        assertEquals("Ada Lovelace", data.user.name?.asSecondOrNull())
        assertArrayEquals(arrayOf("email"), data.scopes)
        // With offlineAccess set, a server auth code is present.
        assertNotNull(data.serverAuthCode?.asSecondOrNull())
        // The middle part of the id token is base64url JSON claims. Its audience must be the
        // client id and its nonce the configured one.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(data.idToken.split(".")[1])))
        assertEquals("web-client", claims.getString("aud"))
        assertEquals("n0nce", claims.getString("nonce"))
        // getCurrentUser returns the same data that signIn gave.
        assertEquals(data, module.getCurrentUser().asSecondOrNull())

        val tokens = module.getTokens().await()
        assertEquals(data.idToken, tokens.idToken)
        // "calendar" is added after the existing "email". The access token returned here becomes
        // the one that getTokens gives.
        val granted = module.requestScopes(arrayOf("calendar")).await()
        assertNotNull(granted.serverAuthCode?.asSecondOrNull())
        assertArrayEquals(arrayOf("email", "calendar"), module.getCurrentUser().asSecondOrNull()!!.scopes)
        assertEquals(granted.accessToken?.asSecondOrNull(), module.getTokens().await().accessToken)
        module.clearCachedAccessToken(tokens.accessToken).await()

        // After signOut there is no current user. Explicit sign-in and account creation still
        // succeed, because the account remains on the device.
        module.signOut().await()
        assertNull(module.getCurrentUser().asSecondOrNull())
        assertEquals(OneTapResponseType.SUCCESS, module.presentExplicitSignIn().await().type)
        assertEquals(OneTapResponseType.SUCCESS, module.createAccount().await().type)
        // After revoking, getCurrentUser holds its first alternative, the same as when no account
        // exists.
        module.revokeAccess(email).await()
        assertTrue(module.getCurrentUser().isFirst())
    }

    @Test
    fun withNoAccountSignInFindsNoCredentialAndTheExplicitFlowIsCancelled() {
        configure(offlineAccess = false)
        // With no account on the device, signIn and createAccount report no saved credential, and
        // explicit sign-in reports cancelled.
        assertEquals(OneTapResponseType.NOSAVEDCREDENTIALFOUND, module.signIn().await().type)
        assertEquals(OneTapResponseType.NOSAVEDCREDENTIALFOUND, module.createAccount().await().type)
        assertEquals(OneTapResponseType.CANCELLED, module.presentExplicitSignIn().await().type)
        assertTrue(module.getCurrentUser().isFirst())
    }

    @Test
    fun callsBeforeConfigureAndTokensWithNoSignedInUserAreRefused() {
        SignInService.addAccount(app, email, null, null)
        // signIn before configure throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { module.signIn().await() }
        configure(offlineAccess = false)
        // getTokens with no signed-in user throws.
        assertThrows(IllegalStateException::class.java) { module.getTokens().await() }
        module.signIn().await()
        module.revokeAccess(email).await()
        // Revoking also drops the signed-in user, so getTokens throws again.
        assertThrows(IllegalStateException::class.java) { module.getTokens().await() }
    }

    @Test
    fun accessTokensAreForgottenOnClearSignOutAndRevoke() {
        SignInService.addAccount(app, email, null, null)
        configure(offlineAccess = false)
        module.signIn().await()
        // Two getTokens calls in a row return the same cached token.
        var token = module.getTokens().await().accessToken
        assertEquals(token, module.getTokens().await().accessToken)
        // After each of clear, sign-out and revoke, signing in again must give a token different
        // from the previous one.
        for (forget in listOf({ module.clearCachedAccessToken(token) }, { module.signOut() }, { module.revokeAccess(email) })) {
            forget().await()
            module.signIn().await()
            val next = module.getTokens().await().accessToken
            assertNotEquals(token, next)
            token = next
        }
    }
}
