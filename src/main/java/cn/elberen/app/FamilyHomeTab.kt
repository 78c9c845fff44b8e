/*
 * Chooses the family screen by page index, and any index other than 0 or 1 shows FamilyMe.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun FamilyHomeTab(
    page: Int,
    onNav: (String) -> Unit,
    tts: Tts,
    onLogout: () -> Unit,
    onDemoSwitch: (String) -> Unit,
    refreshTick: MutableIntState,
) {
    when (page) {
        // Each screen gets the current tick and a callback that increments it, so an increment
        // recomposes whatever reads refreshTick.
        0 -> FamilyElders(refreshTick.intValue, onNav, { refreshTick.intValue++ })
        1 -> FamilyMine(tts, refreshTick.intValue, onNav, { refreshTick.intValue++ })
        else -> FamilyMe(onNav, onLogout, onDemoSwitch, refreshTick.intValue, { refreshTick.intValue++ })
    }
}
