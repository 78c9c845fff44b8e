/*
 * Builds the app's navigation graph from string routes, starting at "splash", with every enter,
 * exit and pop transition a fade of NAV_FADE_MS milliseconds. Screens never get the controller
 * itself, only callbacks: go pushes a route, while goHome and toLogin first clear the back stack.
 * The per-elder routes carry an id and a name as path segments and read them back from the entry's
 * arguments, with a fallback when either is absent. The confirm screen's completion picks the home
 * route from the signed-in user's role.
 */
package cn.elberen.app

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Duration in milliseconds, shared by all four transitions so that forward and back moves look the
 * same.
 */
private const val NAV_FADE_MS = 220

/** App root: the theme around the navigation graph. */
@Composable
fun AppRoot() = Singletons.Root.themed()

@Composable
internal fun YaxNav() {
    val nav = rememberNavController()
    // Pushes the route on top of the current stack, so the back button returns to the calling
    // screen.
    fun go(r: String) = nav.navigate(r)
    // popUpTo(0) with inclusive pops every entry before navigating, so back from the new screen
    // leaves the app rather than returning to splash or login.
    fun goHome(r: String) = nav.navigate(r) { popUpTo(0) { inclusive = true } }
    // Clears the stack the same way as goHome, so a signed-out user cannot go back into a home
    // screen.
    fun toLogin() = nav.navigate("login") { popUpTo(0) { inclusive = true } }

    NavHost(
        navController = nav,
        startDestination = "splash",
        enterTransition = { fadeIn(tween(NAV_FADE_MS)) },
        exitTransition = { fadeOut(tween(NAV_FADE_MS)) },
        popEnterTransition = { fadeIn(tween(NAV_FADE_MS)) },
        popExitTransition = { fadeOut(tween(NAV_FADE_MS)) },
    ) {
        // Splash and login hand the chosen route to goHome, which removes them from history.
        composable("splash") { SplashScreen { goHome(it) } }
        composable("login") { LoginScreen { goHome(it) } }
        composable("elder") { ElderHome(::go, ::toLogin) { goHome(it) } }
        composable("family") { FamilyHome(::go, ::toLogin) { goHome(it) } }
        // Callers build this route as detail/<id>/<name>, so each value must fit in one path
        // segment; a missing id falls back to an empty string.
        composable("detail/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            FamilyDetailScreen(
                elderId = e.arguments?.getString("elderId") ?: "",
                elderName = e.arguments?.getString("elderName") ?: "家人",
                onNav = ::go,
                onBack = { nav.popBackStack() },
            )
        }
        // The history, ask, health, addmed and confirm routes fall back to the id "me" when no id
        // is given.
        composable("history/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            HistoryScreen(
                elderId = e.arguments?.getString("elderId") ?: "me",
                elderName = e.arguments?.getString("elderName") ?: "我",
                onBack = { nav.popBackStack() },
            )
        }
        composable("ask/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            AskScreen(
                elderId = e.arguments?.getString("elderId") ?: "me",
                elderName = e.arguments?.getString("elderName") ?: "我",
                onBack = { nav.popBackStack() },
            )
        }
        composable("health/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            HealthScreen(
                elderId = e.arguments?.getString("elderId") ?: "me",
                elderName = e.arguments?.getString("elderName") ?: "我",
                onBack = { nav.popBackStack() },
                onNav = ::go,
            )
        }
        composable("addmed/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            AddMedScreen(
                elderId = e.arguments?.getString("elderId") ?: "me",
                elderName = e.arguments?.getString("elderName") ?: "我自己",
                onNav = ::go,
                onBack = { nav.popBackStack() },
            )
        }
        // On completion a null user counts as "elder", and any other role goes to "family";
        // popping up to that home inclusively, then navigating to it, leaves one copy of it on
        // top.
        composable("confirm/{elderId}/{elderName}",
            arguments = listOf(
                navArgument("elderId") { type = NavType.StringType },
                navArgument("elderName") { type = NavType.StringType },
            )
        ) { e ->
            ConfirmMedScreen(
                elderId = e.arguments?.getString("elderId") ?: "me",
                elderName = e.arguments?.getString("elderName") ?: "我自己",
                onDone = {
                    // Return to the home screen of the signed-in role
                    val role = Session.user?.role ?: "elder"
                    val home = if (role == "elder") "elder" else "family"
                    nav.navigate(home) { popUpTo(home) { inclusive = true } }
                },
                onBack = { nav.popBackStack() },
            )
        }
    }
}
