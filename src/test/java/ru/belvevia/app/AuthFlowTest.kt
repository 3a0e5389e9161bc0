package ru.belvevia.app

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.api.RegisterBody
import ru.belvevia.app.data.api.TokenStore
import ru.belvevia.app.data.repo.Repository

@RunWith(AndroidJUnit4::class)
class AuthFlowTest : AppTest() {
    @Test fun signInFromTheFormToTheCatalog() {
        launch()
        rule.waitForText("Войти")
        rule.onNodeWithText("Войти").assertIsNotEnabled()
        rule.submitAuth("guest", "wrong", "Войти")
        rule.waitForText("Неверный логин или пароль")
        val port = java.net.URI(stub.base).port
        stub.stop()
        rule.submitAuth("guest", "guest123", "Войти")
        rule.waitForText("Ошибка сети — проверьте соединение")
        stub = startStub(port)
        rule.onNodeWithText("Войти").assertIsEnabled().performScrollTo().performClick()
        rule.waitForText("6 объектов")
    }

    @Test fun registrationAndItsErrorTexts() {
        launch()
        rule.waitForText("Регистрация")
        rule.onNodeWithText("Регистрация").performClick()
        rule.submitAuth("guest", "secret1", "Создать аккаунт")
        rule.waitForText("Такой логин уже занят")
        rule.submitAuth("ab", "secret1", "Создать аккаунт")
        rule.waitForText("Логин от 3 символов, пароль от 6")
        rule.submitAuth("newbie", "secret1", "Создать аккаунт")
        rule.waitForText("Профиль")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("newbie")
    }

    @Test fun sessionSurvivesANewActivityAndStore() {
        val repo = signedInRepo("guest", "guest123")
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(runBlocking { repo.tokenStore.current() }, runBlocking { TokenStore(app).current() })
        launch()
        launch()
        rule.waitForText("6 объектов")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("Павел")
    }

    @Test fun authInterceptorSendsTheTokenOnAllButLoginAndRegister() {
        val seen = mutableMapOf<String, String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                synchronized(seen) { seen[ex.requestURI.path] = ex.requestHeaders.getFirst("Authorization") }
                ex.sendResponseHeaders(200, 2); ex.responseBody.write("{}".toByteArray()); ex.close()
            }
            start()
        }
        System.setProperty("api.base", "http://127.0.0.1:${server.address.port}/")
        val repo = Repository.get(ApplicationProvider.getApplicationContext())
        runBlocking {
            repo.tokenStore.save("t1")
            repo.api.login(LoginBody("a", "b")); repo.api.register(RegisterBody("a", "b")); repo.api.me(); repo.api.favorites()
        }
        server.stop(0)
        assertEquals(mapOf("/api/auth/login/" to null, "/api/auth/register/" to null, "/api/me/" to "Token t1", "/api/favorites/" to "Token t1"), seen)
    }

    @Test fun profileShowsMeAndLogoutReturnsToSignIn() {
        val repo = signedInRepo("host", "host123")
        launch()
        rule.waitForText("Профиль")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("Ирина")
        rule.onNodeWithText("Гость и хозяин").assertExists()
        rule.onNodeWithText("H").assertExists()
        rule.onNodeWithText("Панель хозяина").assertExists()
        rule.onNodeWithText("host@example.org").assertExists()
        rule.onNodeWithText("🚪 Выйти").performScrollTo().performClick()
        rule.waitForText("Войти")
        assertEquals("", runBlocking { repo.tokenStore.current() })
    }
}
