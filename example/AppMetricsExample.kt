// The README's example: does the host's part under Robolectric and prints what each step returned.
import android.widget.Button
import com.dralaren.DralaRenPackage
import com.dralaren.HybridDralaRen
import com.dralaren.HybridGoogleSignInButton
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.dralaren.GoogleSignInButtonColorScheme
import com.jalderix.nitro.dralaren.GoogleSignInButtonNativeSize
import com.jalderix.nitro.dralaren.OneTapConfigureParams
import com.jalderix.nitro.dralaren.Variant_NullType_Array_String_
import com.jalderix.nitro.dralaren.Variant_NullType_String
import db.LogEntity
import db.MetricEntity
import expo.modules.appmetrics.AppMetricsStartup
import expo.modules.appmetrics.networkrequests.MetricsDispatcher
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signin.SignInService
import ua.Timing
import java.util.Date

/**
 * Runs under Robolectric so that the Android application, account manager and views work in a
 * plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class AppMetricsExample {
  @Test
  fun run() = runBlocking {
    val context = RuntimeEnvironment.getApplication()
    // Set before start so that a handler is already in place; the worker thread's uncaught
    // exception below reaches whichever default handler is current at that point.
    Thread.setDefaultUncaughtExceptionHandler { thread, e -> println("host's handler: ${thread.name} died of $e") }

    val startup = AppMetricsStartup(context)
    val clientBuilder = OkHttpClient.Builder()
    // The builder goes to start before any client is built from it, so anything start adds to it
    // applies to the client made below.
    val sessionId = startup.start(clientBuilder)
    println("started, session $sessionId: ${startup.storage.getRecordsByName(sessionId)}")

    val storage = startup.storage
    storage.insertLogs(listOf(LogEntity("log-1", "", Timing.now(), "app.start", "started", "INFO", "{\"cold\":true}", 0)), sessionId)
    storage.insertMetrics(listOf(MetricEntity("metric-1", "", Timing.now(), "startup", "ttid", 412.0, "https://example.test/home?utm_source=mail&token=secret&page=2", null, null)), sessionId)
    println("logs: ${storage.getLogsByKey(sessionId)}")
    println("metrics: ${storage.getMetricsByKey(sessionId)}")

    val server = MockWebServer()
    // The server answers in queue order whatever the path, so /ok gets 200 "hello" and /busy gets
    // 503 "busy", which isFailed counts as failed since 503 is at least 400.
    server.enqueue(MockResponse().setBody("hello"))
    server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
    val client = clientBuilder.build()
    // Taken before the two calls so that the summary's window covers both.
    val from = Date()
    for (path in listOf("/ok", "/busy")) {
      client.newCall(Request.Builder().url(server.url(path)).build()).execute().use { println("GET $path -> ${it.code} ${it.body.string()}") }
    }
    println("summary: ${MetricsDispatcher.instance.getRequestsBetween(from, Date())}")
    server.shutdown()

    // join waits until the worker has died, so its crash is handled before the second start.
    Thread { throw IllegalStateException("example crash") }.apply { name = "worker"; start(); join() }
    // A second startup on the same context acts as the next launch, after the crash.
    val nextSessionId = AppMetricsStartup(context).start(OkHttpClient.Builder())
    println("started again, session $nextSessionId; stored crash reports:")
    storage.getLatestRecord().forEach { println("  session ${it.sessionId}, created ${it.createdAt}: ${it.payload.take(200)}") }

    // single() throws unless the package creates exactly one view manager.
    val manager = DralaRenPackage().createViewManagers(context).single()
    val themed = ThemedReactContext(context)
    println("view manager ${manager.getName()} creates ${(manager.createView(themed) as Button).text}")
    val button = HybridGoogleSignInButton(themed)
    // Follows the bridge's order (beforeUpdate, then the props, then afterUpdate) before the
    // view's text is read.
    button.beforeUpdate()
    button.size = GoogleSignInButtonNativeSize.WIDE
    button.colorScheme = GoogleSignInButtonColorScheme.DARK
    button.onPress = { println("onPress called") }
    button.afterUpdate()
    println("button '${(button.view as Button).text}', pressed:")
    button.view.performClick()

    // Added before sign-in so that the one-tap request finds an account; with none, the service
    // answers that there is no saved credential.
    SignInService.addAccount(context, "ada@example.com", "Ada", "Lovelace")
    val module = HybridDralaRen(context)
    // The nonce and the scopes go in as variants, since each may also be JS null.
    module.configure(OneTapConfigureParams("web-client-id", null, true, null, Variant_NullType_String.create("nonce-1"),
      Variant_NullType_Array_String_.create(arrayOf("email", "profile")), null))
    // await blocks for up to ten seconds by default and throws the error if the promise was
    // rejected.
    val response = module.signIn().await()
    println("sign-in: ${response.type}, user ${response.data?.asSecondOrNull()?.user}")
    println("tokens: ${module.getTokens().await()}")
  }
}
