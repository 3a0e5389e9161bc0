/*
 * Checks the listing detail screen and DetailViewModel against KratStub seed data: what the page
 * shows, retry after an unknown slug, live viewer counts over the event stream, favourites and the
 * chat button, the date check and booking. UI tests sign in as guest, launch, narrow the catalog
 * to one listing with a city chip and open it; view-model tests build DetailViewModel directly and
 * wait on its flags with awaitMain. Dates are relative to today through day(), matching the seeded
 * bookings on days 10–13 at spb-canal and 20–23 at kaluga-guest.
 */
package ru.belvevia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.logic.DetailViewModel

@RunWith(AndroidJUnit4::class)
class DetailTest : AppTest() {
    /**
     * ISO date n days from today, the form the fields take and the stub parses with
     * LocalDate.parse.
     */
    private fun day(n: Long) = LocalDate.now().plusDays(n).toString()

    private fun openListing(city: String, title: String) {
        signedInRepo("guest", "guest123")
        launch()
        // "6 объектов" is the whole seeded catalog; one city leaves a single listing.
        rule.waitForText("6 объектов")
        rule.onNodeWithText(city).performClick()
        rule.waitForText("1 объект")
        rule.onNodeWithText(title).performClick()
        rule.waitForText("Бронирование")
    }

    /**
     * Finds the text field whose label contains label, scrolls to it and replaces its whole
     * content.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(text)

    @Test fun detailPageShowsTheListingAndGoesBack() {
        openListing("Москва", "Лофт у Патриарших")
        // Seed values: 6000 ₽ at 15% off gives 6000 × 85 / 100 = 5100 ₽, ratings 5 and 4 average
        // to 4.5 over 2 reviews, and the last text is the host's reply to a review.
        listOf("Москва · Малая Бронная, 20 · м. Пушкинская", "5100 ₽", "-15%", "★ 4.5 · 2 отзывов", "Wi‑Fi · Кухня · Кондиционер",
            "Ирина ✓", "Минимум ночей: 1", "Отмена: бесплатно за 3 дня до заезда", "Спасибо, приезжайте ещё!")
            .forEach { rule.onNode(hasText(it, substring = true)).assertExists() }
        rule.onNodeWithText("‹ Назад").performClick()
        rule.waitForText("1 объект")
    }

    @Test fun unknownListingShowsTheErrorStateAndRetries() {
        // The stub answers an unknown slug with 404, shown as this error while prop stays null.
        val vm = DetailViewModel(signedInRepo("guest", "guest123"), "no-such-place")
        awaitMain { !vm.loading }
        assertEquals("Объект недоступен", vm.error)
        vm.load()
        // load sets loading before its request returns, which is what the retry state relies on.
        assertTrue(vm.loading)
        awaitMain { !vm.loading }
        assertNull(vm.prop)
    }

    @Test fun liveViewersFollowTheServerCount() {
        openListing("Москва", "Лофт у Патриарших")
        // The one viewer is the app's own event stream on this listing's page.
        rule.waitForText("1 смотрят сейчас")
        val seen = mutableListOf<String>()
        // A second raw connection on the same page counts as another viewer; the stub sends a
        // presence event to every stream of a page when one opens or closes.
        val other = URL(stub.base + "sse/?page=object:moscow-loft").openConnection()
        // A daemon thread collects lines for the wait below; both threads share the list, hence
        // synchronized.
        thread(isDaemon = true) { runCatching { other.getInputStream().bufferedReader().forEachLine { synchronized(seen) { seen += it } } } }
        rule.waitForText("2 смотрят сейчас")
        rule.onNodeWithText("‹ Назад").performClick()
        // Leaving the page closes the app's stream, so the remaining connection's newest data line
        // should report one viewer; the stub notices the close only when a ping write fails.
        rule.waitUntil(10_000) { synchronized(seen) { seen.lastOrNull { it.startsWith("data:") }?.contains("\"viewers\":1") == true } }
    }

    @Test fun favouriteAndChatControls() {
        openListing("Москва", "Лофт у Патриарших")
        rule.onNodeWithText("♡ В избранное").performClick()
        val repo = signedInRepo("guest", "guest123")
        // Waits until the server's favourites hold the listing, proving the tap reached the stub.
        rule.waitUntil(10_000) { runBlocking { repo.api.favorites() }.items.any { it.slug == "moscow-loft" } }
        rule.onNodeWithText("💬 написать хозяину").performScrollTo().performClick()
        rule.waitForText("Чаты")
        // The chat button leads to the chats with this listing's thread, titled by the host's
        // first name.
        rule.waitForText("с Ирина")
    }

    @Test fun dateCheckShowsThePriceOrTheTakenDates() {
        openListing("Санкт-Петербург", "Студия на канале Грибоедова")
        type("Заезд", day(10)); type("Выезд", day(12))
        // Days 10–12 overlap the seeded confirmed booking on days 10–13, so the check reports a
        // conflict.
        rule.waitForText("Эти даты заняты")
        type("Заезд", day(30)); type("Выезд", day(38))
        // Days 30–38 are 8 nights × 4000 ₽ = 32000 ₽; 8 nights reach the 7-night rule, taking 10%
        // or 3200 ₽, and the 500 ₽ cleaning fee gives 32000 − 3200 + 500 = 29300 ₽.
        rule.waitForText("Итого: 29300 ₽")
        rule.onNodeWithText("8 ноч. × 4000 ₽ = 32000 ₽").assertExists()
        rule.onNodeWithText("Скидка за долгое проживание: −3200 ₽").assertExists()
        rule.onNodeWithText("Уборка: 500 ₽").assertExists()
    }

    @Test fun dateCheckRule() {
        val vm = DetailViewModel(signedInRepo("guest", "guest123"), "spb-canal")
        awaitMain { !vm.loading }
        fun check(a: String, b: String) {
            vm.checkIn = a; vm.checkOut = b; vm.scheduleCheck()
            // 400 ms of app time lets the scheduled check start before waiting for it to finish.
            rule.pass(400); awaitMain { !vm.checkBusy }
        }
        check(day(30), day(33))
        // Days 30–33 give 3 nights.
        assertEquals(3, vm.availability?.nights)
        // An empty check-out, and below one before check-in, leave no availability result.
        check(day(30), "")
        assertNull(vm.availability)
        check(day(33), day(30))
        assertNull(vm.availability)
    }

    @Test fun bookingRequestShowsItsCodeAndStatus() {
        openListing("Калуга", "Гостевой дом в Калуге")
        type("Заезд", day(40)); type("Выезд", day(43)); type("Имя", "Павел"); type("Телефон", "+7 900 111-22-33")
        rule.onNodeWithText("Отправить заявку").performScrollTo().performClick()
        // kaluga-guest is not instant-book, so the stub files the request as pending; codes are
        // "BV-" plus the booking id.
        rule.waitForText("Ожидает подтверждения")
        rule.onNode(hasText("Заявка BV-", substring = true)).assertExists()
    }

    @Test fun bookingErrorTextsAndNoDoubleSend() {
        val vm = DetailViewModel(signedInRepo("guest", "guest123"), "sochi-house")
        awaitMain { !vm.loading }
        // Fills the form, books and returns the error text once creating is false; empty means
        // success.
        fun book(a: String, b: String, guests: Int = 2, promo: String = ""): String {
            vm.checkIn = a; vm.checkOut = b; vm.guests = guests; vm.promo = promo
            vm.book(); awaitMain { !vm.creating }
            return vm.createError
        }
        // sochi-house allows 3 to 14 nights and 6 guests, so 1 night and 9 guests fail; an unknown
        // promo fails too, while WELCOME10 is a known code.
        assertEquals("Слишком короткое проживание для этого объекта", book(day(50), day(51)))
        assertEquals("Слишком много гостей для этого объекта", book(day(50), day(54), guests = 9))
        assertEquals("Промокод недействителен", book(day(50), day(54), promo = "NOPE"))
        assertEquals("", book(day(50), day(54), promo = "WELCOME10"))
        // Days 52–56 overlap the booking just made on 50–54, confirmed at once because this
        // listing is instant-book.
        assertEquals("На эти даты объект уже занят", book(day(52), day(56)))
        val before = stub.state.bookings.size
        vm.checkIn = day(60); vm.checkOut = day(64)
        // The second call comes while the first is in flight and should store no second booking.
        vm.book(); vm.book()
        awaitMain { !vm.creating }
        assertEquals(before + 1, stub.state.bookings.size)
    }
}
