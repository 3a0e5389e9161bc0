package ru.belvevia.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.belvevia.app.logic.ListingsViewModel

@RunWith(AndroidJUnit4::class)
class CatalogTest : AppTest() {
    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test fun catalogSearchesChipsAndRecoversFromErrors() {
        signedInRepo("guest", "guest123")
        launch()
        rule.waitForText("6 объектов")
        rule.onNodeWithText("Москва").performClick()
        rule.waitForText("1 объект")
        rule.onNodeWithText("⚡ Живое бронирование").assertExists()
        rule.onNodeWithText("-15%").assertExists()
        rule.onNodeWithText("Москва").performClick()
        rule.waitForText("6 объектов")
        rule.onNodeWithText("Дом").performClick()
        rule.waitForText("Дом у моря")
        rule.onAllNodes(hasText("Дом")).onFirst().performClick()
        rule.waitForText("6 объектов")
        search("Кремл")
        rule.waitForText("Комната у Кремля")
        rule.onNodeWithText("1 объект").assertExists()
        search("zzzz")
        rule.waitForText("Ничего не нашлось")
        val port = java.net.URI(stub.base).port
        stub.stop()
        // ✕ clears the query and reloads: the server is gone, so the error state shows.
        rule.onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true)).performClick()
        rule.waitForText("Не удалось загрузить каталог")
        stub = startStub(port)
        rule.onNodeWithText("Повторить").performClick()
        rule.waitForText("6 объектов")
    }

    @Test fun filtersAndSortReachTheServer() {
        val vm = ListingsViewModel(signedInRepo("guest", "guest123"))
        fun apply(change: ListingsViewModel.() -> Unit) { vm.change(); vm.applyFilters(); awaitMain { !vm.loading } }
        awaitMain { !vm.loading }
        assertEquals(6, vm.totalCount)
        apply { instantOnly = true }
        assertEquals(3, vm.totalCount); assertTrue(vm.items.all { it.instantBook })
        apply { instantOnly = false; saleOnly = true }
        assertEquals(listOf(15, 10, 20).sorted(), vm.items.map { it.discount }.sorted())
        apply { saleOnly = false; sort = "price" }
        assertEquals(vm.items.map { it.priceNow }.sorted(), vm.items.map { it.priceNow })
        apply { sort = "price_desc" }
        assertEquals(vm.items.map { it.priceNow }.sortedDescending(), vm.items.map { it.priceNow })
        apply { sort = "new"; query = "К" }
        assertEquals("one character is not sent", 6, vm.totalCount)
        apply { query = "Ка" }
        assertTrue(vm.totalCount in 2..5)
    }

    @Test fun heartOnACardTogglesTheFavouriteOnTheServer() {
        val repo = signedInRepo("guest", "guest123")
        launch()
        rule.waitForText("6 объектов")
        rule.onAllNodes(hasText("♡")).onFirst().performClick()
        rule.waitForText("♥")
        assertEquals(1, runBlocking { repo.api.favorites() }.items.size)
        rule.onNodeWithText("♥").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("♥")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { repo.api.favorites() }.items.size)
    }

    @Test fun favouritesTabListsOpensAndRemoves() {
        val repo = signedInRepo("guest", "guest123")
        runBlocking { repo.api.toggleFavorite("moscow-loft"); repo.api.toggleFavorite("nn-room") }
        launch()
        rule.waitForText("Избранное")
        rule.onNodeWithText("Избранное").performClick()
        rule.waitForText("Комната у Кремля")
        rule.onAllNodes(hasText("✕")).onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("✕")).fetchSemanticsNodes().size == 1 }
        assertEquals(1, runBlocking { repo.api.favorites() }.items.size)
        rule.onNode(hasText("Лофт у Патриарших") or hasText("Комната у Кремля")).performClick()
        rule.waitForText("Бронирование")
        rule.onNodeWithText("‹ Назад").performClick()
        rule.waitForText("✕")
        rule.onNodeWithText("✕").performClick()
        rule.waitForText("В избранном пусто")
        assertEquals(0, runBlocking { repo.api.favorites() }.items.size)
    }
}
