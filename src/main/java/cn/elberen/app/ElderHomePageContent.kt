/*
 * Picks the elder home body by tab index, and hands every page the same refreshTick value plus an
 * onRefresh that increments it, so a refresh from any page changes the tick all three pages
 * receive.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class ElderHomePageContent(
    private val tts: Tts,
    private val onNav: (String) -> Unit,
    private val onLogout: () -> Unit,
    private val onDemoSwitch: (String) -> Unit,
    private val refreshTick: MutableIntState,
) {
    @Composable
    operator fun invoke(i: Int) {
        // Index 0 shows ElderToday and 1 shows ElderCards; every other value, including negative
        // or larger ones, falls through to ElderMe.
        when (i) {
            0 -> ElderToday(
                tts,
                refreshTick.intValue,
                onNav = onNav,
                onRefresh = {
                    refreshTick.intValue++
                },
            )

            1 -> ElderCards(
                tts,
                refreshTick.intValue,
                onNav = onNav,
                onRefresh = {
                    refreshTick.intValue++
                },
            )

            else -> ElderMe(
                onNav = onNav,
                onLogout = onLogout,
                onDemoSwitch = onDemoSwitch,
                refreshTick.intValue,
                onRefresh = {
                    refreshTick.intValue++
                },
            )
        }
    }
}
