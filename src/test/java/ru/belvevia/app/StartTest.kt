/*
 * Launches MainActivity with no stored session and checks that the application is KratApp and that
 * the sign-in screen, with its registration link, appears within five seconds.
 */
package ru.belvevia.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnSignInUnderKratApp() {
        assertTrue(rule.activity.application is KratApp)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Регистрация").assertExists()
    }
}
