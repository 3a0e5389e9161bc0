/*
 * Signs in through the app's Repository against a fresh KratStub on a free port and reads the
 * profile; api.base is set when the stub field is built, before Repository.get runs.
 */
package ru.belvevia.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.repo.Repository
import stubs.KratStub

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    private val stub = KratStub.start(0).also { System.setProperty("api.base", it.base) }

    @After fun stop() = stub.stop()

    @Test fun signsInAgainstTheStubAndReadsMe() = runBlocking {
        val repo = Repository.get(ApplicationProvider.getApplicationContext())
        val auth = repo.api.login(LoginBody("host", "host123"))
        assertTrue(auth.ok)
        // The stub's me endpoint needs this token, so the me call passes auth only once it is
        // saved; host owns all six seeded listings, hence isHost and 6 below.
        repo.tokenStore.save(auth.token)
        val me = repo.api.me()
        assertEquals("host", me.username)
        assertTrue(me.isHost)
        assertEquals(6, me.properties)
    }
}
