/*
 * Drives the chat screens and ChatsViewModel against the in-process KratStub server, whose seed
 * data already gives the guest threads on the spb-canal and kaluga-guest listings. Messages from
 * the other side go through a second API client signed in as the host, while the app's own session
 * comes from signedInRepo before launch. UI steps move both the looper and the compose clock
 * through waitForText and pass, so the app's polling and delayed work actually run. The view-model
 * test holds chosen server replies with stub.beforeReply and a CountDownLatch to order late
 * answers against newer requests.
 */
package ru.belvevia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextEquals
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.data.api.RegisterBody
import ru.belvevia.app.data.sse.SseClient
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.ChatsViewModel

@RunWith(AndroidJUnit4::class)
class ChatsTest : AppTest() {
    /**
     * Lazy, so the host signs in only in tests that use it, against this test's stub; its token is
     * separate from the guest session the app holds.
     */
    private val host by lazy { stub.apiFor("host", "host123") }
    /**
     * Looked up by slug on each read because ids come from the stub's shared sequence counter; the
     * seeded spb-canal booking is what created this guest–host thread.
     */
    private val spbThread get() = stub.state.threads.first { it.prop.slug == "spb-canal" }.id
    /**
     * Exact-text match over the semantics tree, used to prove that a bubble appears once, not
     * merely that it exists.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * signedInRepo must run before launch so the app starts with a stored token; onFirst picks one
     * node when the label matches several.
     */
    private fun openChats(user: String = "guest", password: String = "guest123") {
        signedInRepo(user, password)
        launch()
        rule.waitForText("Чаты")
        rule.onAllNodes(hasText("Чаты")).onFirst().performClick()
    }

    private fun openSpbThread() {
        openChats()
        rule.waitForText("Студия на канале Грибоедова")
        rule.onNodeWithText("Студия на канале Грибоедова").performClick()
        rule.waitForText("‹ Чаты")
    }

    @Test fun threadsShowLastTextPartnerAndUnread() {
        // One host message leaves the guest one unread message in this thread, which is the "1"
        // badge checked below.
        runBlocking { host.sendMessage(spbThread, "Ключи у консьержа") }
        openChats()
        rule.waitForText("Ключи у консьержа")
        rule.onAllNodes(hasText("с Ирина")).onFirst().assertExists()
        rule.onNodeWithText("1").assertExists()
        val kaluga = stub.state.threads.first { it.prop.slug == "kaluga-guest" }.id
        // Sending as the guest makes the guest's own text the last in that thread, shown with the
        // "Вы: " prefix once the list is reopened.
        runBlocking { signedInRepo("guest", "guest123").api.sendMessage(kaluga, "Будем к восьми") }
        rule.onNodeWithText("Студия на канале Грибоедова").performClick()
        rule.onNodeWithText("‹ Чаты").performClick()
        rule.waitForText("Вы: Будем к восьми")
        // Registering needs no token on the stub, so any client works; the new user has no
        // threads, which gives the empty-state text.
        runBlocking { stub.apiFor("guest", "guest123").register(RegisterBody("nobody", "secret1")) }
        openChats("nobody", "secret1")
        rule.waitForText("Диалогов пока нет")
    }

    @Test fun threadShowsBubblesAndPollsNewOnes() {
        runBlocking { host.sendMessage(spbThread, "Здравствуйте!"); signedInRepo("guest", "guest123").api.sendMessage(spbThread, "Добрый день") }
        openSpbThread()
        rule.waitForText("Добрый день")
        assertEquals(1, count("Здравствуйте!"))
        val time = stub.state.messages.last().let { java.time.Instant.ofEpochSecond(it.at).atZone(java.time.ZoneId.systemDefault()) }
        // The stub formats message times as HH:mm in the system zone, so at least two nodes are
        // expected to carry the last message's time.
        assertTrue(count("%02d:%02d".format(time.hour, time.minute)) >= 2)
        runBlocking { host.sendMessage(spbThread, "Жду вас") }
        rule.waitForText("Жду вас")
        // Four seconds of app time lets polling run several rounds; the counts below catch any
        // round that appends already-shown messages again.
        rule.pass(4000)
        assertEquals(listOf(1, 1, 1), listOf(count("Здравствуйте!"), count("Добрый день"), count("Жду вас")))
        rule.onNodeWithText("‹ Чаты").performClick()
        // Back on the list, the newest message is the thread's last text and the thread header is
        // gone.
        rule.waitForText("Жду вас")
        assertEquals(0, count("‹ Чаты"))
    }

    @Test fun sendAddsTheBubbleOnceAndClearsTheDraft() {
        openSpbThread()
        rule.onNode(hasSetTextAction()).performTextInput("Во сколько заезд?")
        rule.onNodeWithText("➤").performClick()
        // First proves the send reached the stub's state, then that the screen shows it.
        rule.waitUntil(10_000) { stub.state.messages.any { it.text == "Во сколько заезд?" } }
        rule.waitForText("Во сколько заезд?")
        rule.pass(4000)
        assertEquals(1, count("Во сколько заезд?"))
        // The field's semantics text holds its placeholder and its input, so a draft left in the
        // field fails here.
        rule.onNode(hasSetTextAction()).assertTextEquals("Сообщение…", "")
        // One stored message means the tap sent once.
        assertEquals(1, stub.state.messages.count { it.text == "Во сколько заезд?" })
    }

    @Test fun lateAnswersAddNothingTwiceNorToAnotherThread() {
        val kaluga = stub.state.threads.first { it.prop.slug == "kaluga-guest" }.id
        runBlocking { host.sendMessage(kaluga, "Ждём вас"); host.sendMessage(spbThread, "Здравствуйте!") }
        val vm = ChatsViewModel(signedInRepo("guest", "guest123"))
        // Settled means every coroutine launched in viewModelScope has finished, including answers
        // that were held back.
        fun settle() = awaitMain { vm.viewModelScope.coroutineContext.job.children.none() }
        val spbAnswer = CountDownLatch(1)
        // The stub calls beforeReply after computing the reply and outside its state lock, so
        // waiting here delays only this response while other requests are still served.
        stub.beforeReply = { if (it == "/api/rt/chat/$spbThread/") spbAnswer.await() }
        // The spb thread is opened first but its answer is held until after kaluga's arrives, so a
        // late answer for a thread no longer open must be dropped.
        vm.open(spbThread)
        vm.open(kaluga)
        awaitMain { vm.messages.isNotEmpty() }
        spbAnswer.countDown()
        settle()
        // Only the kaluga message: the late spb answer neither replaced nor joined the list.
        assertEquals(listOf("Ждём вас"), vm.messages.map { it.text })
        val sendAnswer = CountDownLatch(1)
        // The stub stores the message before beforeReply runs, so while the send reply is held a
        // poll can already fetch it.
        stub.beforeReply = { if (it == "/api/rt/chat/send/") sendAnswer.await() }
        vm.send("Будем к восьми") {}
        awaitMain { stub.state.messages.any { it.text == "Будем к восьми" } }
        vm.poll()
        // The poll brings the new message in while the send is still pending.
        awaitMain { vm.messages.size == 2 }
        sendAnswer.countDown()
        settle()
        // Once the held send reply lands the list still has two entries, so it did not add the
        // message a second time.
        assertEquals(listOf("Ждём вас", "Будем к восьми"), vm.messages.map { it.text })
    }

    @Test fun typingShowsAndClears() {
        openSpbThread()
        // The stub records typing per sender with a time and reports it to the partner's chat
        // fetch for TYPING_MS, 4000 ms.
        runBlocking { host.typing(spbThread) }
        rule.waitForText("печатает…")
        // The stub clears the sender's typing mark when they send, so the indicator goes away with
        // the new message.
        runBlocking { host.sendMessage(spbThread, "Уже отвечаю") }
        rule.waitForText("Уже отвечаю")
        assertEquals(0, count("печатает…"))
        rule.onNode(hasSetTextAction()).performTextInput("Спа")
        // Typing in the field should report the guest's typing; the host's chat fetch reads
        // partnerTyping, retried by awaitMain for up to 10 seconds.
        awaitMain { runBlocking { host.chat(spbThread, 0) }.partnerTyping }
    }

    @Test fun streamFollowsThePageAndCloses() {
        val appVm = AppViewModel(signedInRepo("guest", "guest123"))
        // The stub lists the first stream of a fresh AppViewModel under page "other", and the
        // session must reach Connected.
        awaitMain { stub.openPages() == listOf("other") && appVm.sseEvents.value is SseClient.SseEvent.Connected }
        appVm.restartSse("thread:$spbThread")
        // A single entry means the old stream was closed; the stub drops a stream only when a
        // write to it fails, which its one-second ping forces.
        awaitMain { stub.openPages() == listOf("thread:$spbThread") }
        appVm.restartSse("threads")
        awaitMain { stub.openPages() == listOf("threads") }
        appVm.stopSse()
        awaitMain { stub.openPages().isEmpty() }
        appVm.startSse()
        awaitMain { stub.openPages() == listOf("other") }
        appVm.logout()
        // Logout both closes the stream and clears authed.
        awaitMain { stub.openPages().isEmpty() && !appVm.authed }
    }
}
