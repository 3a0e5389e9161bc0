/*
 * Hosts the app's single activity and its Compose UI. The activity applies the main theme, then
 * shows nothing while AppViewModel is booting, the sign-in screen while it is not authed, and
 * otherwise the tabbed scaffold. MainScaffold owns one navigation controller shared by the bottom
 * bar and the NavHost, and the current route from the back stack decides which tab is highlighted.
 * Each tab builds its own view model from the repository held by AppViewModel. Listing slugs
 * travel through the "detail/{slug}" route into a keyed DetailViewModel, and tab switches go
 * through navigateTop, which saves and restores tab state.
 */
package ru.belvevia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.belvevia.app.data.repo.Repository
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.BookingsViewModel
import ru.belvevia.app.logic.ChatsViewModel
import ru.belvevia.app.logic.DetailViewModel
import ru.belvevia.app.logic.FavoritesViewModel
import ru.belvevia.app.logic.ListingsViewModel
import ru.belvevia.app.ui.screens.AuthScreen
import ru.belvevia.app.ui.screens.BookingsScreen
import ru.belvevia.app.ui.screens.ChatsScreen
import ru.belvevia.app.ui.screens.DetailScreen
import ru.belvevia.app.ui.screens.FavoritesScreen
import ru.belvevia.app.ui.screens.HomeScreen
import ru.belvevia.app.ui.screens.ProfileScreen
import ru.belvevia.app.ui.theme.bad
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.brandInk
import ru.belvevia.app.ui.theme.brandSoft
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.faint
import ru.belvevia.app.ui.theme.ink
import ru.belvevia.app.ui.theme.line
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.navy
import ru.belvevia.app.ui.theme.white

/** The start: the splash theme gives way to the app's, then sign-in or the tabs. */
class MainActivity : ComponentActivity() {
    /**
     * The activity-scoped view model outlives configuration changes, and the repository it is
     * given is the one every screen view model later receives through appVm.repo.
     */
    private val appVm: AppViewModel by viewModels { AppViewModel.Factory(Repository.get(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate so the window is built with Theme_Belvevia
        // rather than the launch theme.
        setTheme(R.style.Theme_Belvevia)
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = colors) {
                Surface(Modifier.fillMaxSize(), color = bg) {
                    when {
                        // While booting, only the plain bg surface is drawn, and authed is not
                        // consulted until booting turns false.
                        appVm.booting -> Unit
                        // The completion callback is empty, so leaving sign-in depends only on a
                        // change in appVm.authed causing recomposition into MainScaffold.
                        !appVm.authed -> AuthScreen(appVm) {}
                        else -> MainScaffold(appVm)
                    }
                }
            }
        }
    }

    /**
     * This property is initialised when the activity is constructed but is read only inside
     * setContent, where it maps the theme tokens onto Material colour roles.
     */
    private val colors = lightColorScheme(
        primary = brand, onPrimary = white, secondary = navy, onSecondary = white,
        background = bg, onBackground = ink, surface = card, onSurface = ink,
        onSurfaceVariant = muted, outline = line, error = bad,
    )
}

@Composable
fun MainScaffold(appVm: AppViewModel) {
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Before the NavHost has a back stack entry the route is null, so "home" is assumed, matching
    // the start destination.
    val current = backStackEntry?.destination?.route ?: "home"
    Scaffold(
        containerColor = bg,
        bottomBar = {
            Surface(color = card, shadowElevation = 16.dp) {
                // navigationBarsPadding keeps the tab row above the system navigation bar.
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp)) {
                    BottomTab("home", "Поиск", "🔍", current) { nav.navigateTop("home") }
                    BottomTab("bookings", "Брони", "🧳", current) { nav.navigateTop("bookings") }
                    BottomTab("chats", "Чаты", "💬", current) { nav.navigateTop("chats") }
                    BottomTab("favorites", "Избранное", "🤍", current) { nav.navigateTop("favorites") }
                    BottomTab("profile", "Профиль", "👤", current) { nav.navigateTop("profile") }
                }
            }
        },
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            composable("home") {
                // viewModel here is scoped to this route's back stack entry, so each tab keeps its
                // own instance built from the shared repo.
                val listings: ListingsViewModel = viewModel(factory = ListingsViewModel.Factory(appVm.repo))
                // A tapped listing is pushed with plain navigate on top of home, so back returns
                // to the list.
                HomeScreen(listings, appVm) { slug -> nav.navigate("detail/$slug") }
            }
            composable("bookings") {
                val vm: BookingsViewModel = viewModel(factory = BookingsViewModel.Factory(appVm.repo))
                BookingsScreen(vm, appVm)
            }
            composable("chats") {
                val vm: ChatsViewModel = viewModel(factory = ChatsViewModel.Factory(appVm.repo))
                ChatsScreen(vm, appVm)
            }
            composable("favorites") {
                val vm: FavoritesViewModel = viewModel(factory = FavoritesViewModel.Factory(appVm.repo))
                FavoritesScreen(vm, appVm) { slug -> nav.navigate("detail/$slug") }
            }
            composable("profile") {
                ProfileScreen(appVm)
            }
            composable("detail/{slug}") { entry ->
                val slug = entry.arguments?.getString("slug") ?: ""
                // key = slug ties the instance to this slug, so a page for another slug never
                // reuses a view model built for a different listing.
                val vm: DetailViewModel = viewModel(key = slug, factory = DetailViewModel.Factory(appVm.repo, slug))
                DetailScreen(
                    vm = vm,
                    appVm = appVm,
                    onBack = { nav.popBackStack() },
                    onFavoriteToggle = { appVm.toggleFavorite(slug) },
                    onOpenChats = { nav.navigateTop("chats") },
                )
            }
        }
    }
}

@Composable
private fun RowScope.BottomTab(route: String, label: String, icon: String, current: String, onClick: () -> Unit) {
    // Detail pages keep the search tab highlighted
    val sel = current == route || (route == "home" && current.startsWith("detail/"))
    Column(
        Modifier.weight(1f).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .background(if (sel) brandSoft else Color.Transparent, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 5.dp),
        ) { Text(icon, fontSize = 17.sp) }
        // Selected tabs get the brand ink colour and heavier weight, while the others stay faint.
        Text(label, color = if (sel) brandInk else faint, fontSize = 10.sp, fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.Bold)
    }
}

/**
 * Pops everything above the start destination while saving its state, reuses the top entry if it
 * is already the target, and restores any state saved for the target. For example, going home,
 * then detail/x, then tapping Chats leaves home and chats on the stack, and tapping Chats again
 * adds no second copy.
 */
private fun NavHostController.navigateTop(route: String) {
    navigate(route) {
        popUpTo(graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
