package ru.belvevia.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.belvevia.app.data.api.KratApi
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.repo.Repository
import stubs.KratStub

/**
 * A test of the whole app: the backend replacement runs for the test and the app points at it;
 * the activity that [launch] starts is closed before the next and after the test.
 */
abstract class AppTest {
    protected var stub = startStub()
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    protected fun launch() { scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }

    @After fun closeAndStop() { scenario?.close(); stub.stop() }
}

/** Starts the backend replacement for one test and points the app at it. */
fun startStub(port: Int = 0): KratStub = KratStub.start(port).also { System.setProperty("api.base", it.base) }

/** The app's Repository, signed in as [user] the way AppViewModel stores a session. */
fun signedInRepo(user: String, password: String): Repository = Repository.get(ApplicationProvider.getApplicationContext()).also { repo ->
    runBlocking { repo.tokenStore.save(repo.api.login(LoginBody(user, password)).token) }
}

/** Waits for [text] on screen; the composition's clock (LaunchedEffect delays) moves with the looper's. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    awaitMain { mainClock.advanceTimeBy(50); onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Lets [ms] of app time pass on both clocks. */
fun ComposeTestRule.pass(ms: Long) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); mainClock.advanceTimeBy(50)
}

/**
 * Runs the main looper, where view models resume, until [done] holds. Its clock only moves when
 * told to, so each turn moves it on 50 ms for the app's delays (debounces, polling).
 */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
    }
}

/** The backend's API as another user of the stub, beside the app's own session. */
fun KratStub.apiFor(user: String, password: String): KratApi {
    fun build(token: String) = Retrofit.Builder().baseUrl(base)
        .client(OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Token $token").build()) }.build())
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build().create(KratApi::class.java)
    return build(runBlocking { build("").login(LoginBody(user, password)).token })
}

/** Types into the sign-in form's two fields and presses its button. */
fun ComposeTestRule.submitAuth(login: String, password: String, button: String) {
    onAllNodes(hasSetTextAction())[0].performTextReplacement(login)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
    onNodeWithText(button).performScrollTo().performClick()
}
