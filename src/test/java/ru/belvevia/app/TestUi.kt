package ru.belvevia.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.repo.Repository
import stubs.KratStub

/** Starts the backend replacement for one test and points the app at it. */
fun startStub(port: Int = 0): KratStub = KratStub.start(port).also { System.setProperty("api.base", it.base) }

/** The app's Repository, signed in as [user] the way AppViewModel stores a session. */
fun signedInRepo(user: String, password: String): Repository = Repository.get(ApplicationProvider.getApplicationContext()).also { repo ->
    runBlocking { repo.tokenStore.save(repo.api.login(LoginBody(user, password)).token) }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper, where view models resume, until [done] holds. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/** Types into the sign-in form's two fields and presses its button. */
fun ComposeTestRule.submitAuth(login: String, password: String, button: String) {
    onAllNodes(hasSetTextAction())[0].performTextReplacement(login)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
    onNodeWithText(button).performScrollTo().performClick()
}
