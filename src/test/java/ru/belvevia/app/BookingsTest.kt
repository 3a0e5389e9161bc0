package ru.belvevia.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.data.api.BookingBody
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.logic.HostViewModel

@RunWith(AndroidJUnit4::class)
class BookingsTest : AppTest() {
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun statusOf(code: String) = stub.state.bookings.first { it.code == code }.status
    /** Opens the bookings tab; the host's requests are on the "📥 Заявки" tab. */
    private fun openBookings(user: String, password: String) {
        signedInRepo(user, password)
        launch()
        rule.waitForText("Брони")
        rule.onAllNodes(hasText("Брони")).onFirst().performClick()
        if (user == "host") rule.waitForText("📥 Заявки").also { rule.onNodeWithText("📥 Заявки").performClick() }
        rule.waitForText("BV-", substring = true)
    }

    @Test fun myTripsCancelReloadAndFail() {
        openBookings("guest", "guest123")
        assertEquals(0, count("📥 Заявки"))
        val first = stub.state.bookings.last()
        val d = LocalDate.now().plusDays(20)
        rule.onNode(hasText("${first.code} · %02d.%02d – %02d.%02d · 3 гост.".format(d.dayOfMonth, d.monthValue, d.plusDays(3).dayOfMonth, d.plusDays(3).monthValue))).assertExists()
        rule.onAllNodes(hasText("Отменить")).onFirst().performClick()
        rule.waitForText("Отменена")
        assertEquals("cancelled", statusOf(first.code))
        stub.state.bookings.first().status = "completed"
        rule.onNodeWithText("↻").performClick()
        rule.waitForText("Завершена")
        stub.stop()
        rule.onNodeWithText("↻").performClick()
        rule.waitForText("Не удалось загрузить брони")
    }

    @Test fun hostConfirmsDeclinesAndCompletes() {
        val guest = signedInRepo("guest", "guest123")
        val d = LocalDate.now().plusDays(30)
        runBlocking { guest.api.createBooking("kaluga-guest", BookingBody(d.toString(), d.plusDays(2).toString(), 2)) }
        val (newest, older) = stub.state.bookings.takeLast(2).reversed()
        openBookings("host", "host123")
        rule.onAllNodes(hasText("Павел · +7 900 000-00-00")).onFirst().assertExists()
        rule.onAllNodes(hasText("✓")).onFirst().performClick()
        rule.waitUntil(10_000) { count("✕") == 1 }
        assertEquals("confirmed", statusOf(newest.code))
        rule.onNodeWithText("✕").performClick()
        rule.waitUntil(10_000) { count("✕") == 0 }
        assertEquals("cancelled", statusOf(older.code))
        rule.onAllNodes(hasText("Завершить")).onFirst().performClick()
        rule.waitForText("Завершена")
        rule.waitForText("Отменена")
    }

    @Test fun statusControlsFollowStatusAndSide() {
        stub.state.bookings.first().status = "completed"
        val guest = signedInRepo("guest", "guest123")
        val d = LocalDate.now().plusDays(30)
        runBlocking { guest.api.createBooking("moscow-loft", BookingBody(d.toString(), d.plusDays(2).toString(), 2)) }
        runBlocking { guest.api.createBooking("nn-room", BookingBody(d.toString(), d.plusDays(2).toString(), 1)) }
        stub.state.bookings.last().status = "cancelled"
        // guest side: completed, pending, confirmed, cancelled
        openBookings("guest", "guest123")
        assertEquals(2, count("Отменить"))
        assertEquals(0, count("✓") + count("Завершить"))
        // host side: the same four
        openBookings("host", "host123")
        assertEquals(listOf(1, 1, 1, 0), listOf(count("✓"), count("✕"), count("Завершить"), count("Отменить")))
    }

    @Test fun hostOverviewLoadsAndChangesStatus() {
        val vm = HostViewModel(signedInRepo("host", "host123"))
        vm.load(); awaitMain { !vm.loading && vm.overview != null }
        val o = vm.overview!!
        assertEquals(listOf(2, 6, 1, 1, 6), listOf(o.bookings.size, o.properties.size, o.stats.pending, o.stats.active, o.stats.properties))
        assertEquals(1, o.properties.first { it.slug == "spb-canal" }.bookingsN)
        var confirmed = false
        vm.setStatus(o.bookings.first { it.status == "pending" }.id, "confirmed") { confirmed = it }
        awaitMain { confirmed && !vm.loading && vm.overview!!.stats.pending == 0 }
        assertEquals(2, vm.overview!!.stats.active)
    }

    @Test fun notificationsReachTheOtherSide() = runBlocking {
        val repo = signedInRepo("host", "host123")
        val hostToken = repo.tokenStore.current()
        val guestToken = repo.api.login(LoginBody("guest", "guest123")).token
        val before = repo.api.notifications()
        repo.tokenStore.save(guestToken)
        val d = LocalDate.now().plusDays(40)
        val booked = repo.api.createBooking("kaluga-guest", BookingBody(d.toString(), d.plusDays(2).toString(), 2))
        repo.tokenStore.save(hostToken)
        val after = repo.api.notifications(before.lastId)
        assertEquals(listOf("Новая заявка ${booked.code}"), after.items.map { it.title })
        assertEquals(0, repo.api.notifications(after.lastId).items.size)
        assertEquals(after.unread, repo.api.me().unreadNotif)
        repo.api.setBookingStatus(booked.id, "confirmed")
        repo.tokenStore.save(guestToken)
        assertEquals(listOf("Бронь ${booked.code}: подтверждена"), repo.api.notifications().items.map { it.title })
        assertEquals(1, repo.api.me().unreadNotif)
    }
}
