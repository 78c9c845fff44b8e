/*
 * Draws one slot of today's timeline: a header row with the slot's icon and name, then one
 * tappable card per JSON object in items. Each card shows a check circle, a title, an optional
 * time line, an optional PRN badge and, while a tap is being handled, a spinner. A tap takes that
 * card's lock, launches toggleCheckin on scope with the done value read at composition, then
 * clears the lock. Any exception shows a toast and also clears the lock.
 */
package cn.elberen.app.ui

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * 今日时间线中单个时段的卡片内容：
 * 时段标题（图标 + 文字），以及该时段每个项目的可点击卡片，
 * 点击后切换项目的完成状态。
 */
internal class TodayTimelineColumnContent(
    private val items: JSONArray,
    private val scope: CoroutineScope,
    private val slot: String,
    private val elderId: String,
    private val view: View,
    private val onChanged: () -> Unit,
    private val ctx: Context,
    private val big: Boolean
) {

    /**
     * The ColumnScope receiver means the caller must invoke this inside a Column, so the header
     * and the cards stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is looked up in SLOT_ICON by the slot string and falls back to the clock
            // icon when the slot has no entry.
            Box(
                modifier = Modifier
                    .background(YaxColor.inputBg, RoundedCornerShape(12.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp)
            ) { YaxIcon(SLOT_ICON[slot] ?: YaxIcons.clock, if (big) 19.dp else 17.dp, YaxColor.ink2) }
            T(
                slot,
                if (big) 19.sp else 17.sp,
                YaxColor.ink,
                bold = true,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
        // remember runs once per loop pass, so each lock is tied to the card's position in the
        // loop rather than to the JSON object itself.
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped and get no card.
            val item = items.optJSONObject(i) ?: continue
            // Both number and boolean forms count: "done":1 or "done":true marks the item done,
            // while 0, false or a missing key leave it not done.
            val done = item.optInt("done", 0) == 1 || item.optBoolean("done", false)
            var localLock = remember { mutableStateOf(false) }
            Surface(
                onClick = {
                    // 请求进行中时忽略重复点击
                    if (!localLock.value) {
                        // The lock is set before the coroutine starts, so a second tap that lands
                        // before the coroutine runs is already ignored.
                        localLock.value = true
                        scope.launch {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            try {
                                // `done` is the value read at composition, so a tap on a done item
                                // undoes it and a tap on any other item completes it.
                                // toggleCheckin releases the lock, then runs onChanged. A failed
                                // result leaves the item as it was and only shows a toast.
                                toggleCheckin(item, slot, elderId, done, view, onChanged, ctx, localLock)
                                // The lock is cleared again here after toggleCheckin returns, so
                                // the spinner goes away on every path that does not throw.
                                localLock.value = false
                            } catch (e: Exception) { Toast.makeText(ctx, "网络不通了，再试一次可以吗", Toast.LENGTH_SHORT).show(); localLock.value = false }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .pressScale(),
                shape = RoundedCornerShape(16.dp),
                color = if (done) YaxColor.greenBg else YaxColor.inputBg
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp, vertical = if (big) 12.dp else 10.dp)) {
                    // 打钩圆圈
                    Box(
                        modifier = Modifier
                            .size(if (big) 34.dp else 30.dp)
                            .clip(CircleShape)
                            .background(if (done) YaxColor.green else YaxColor.inputBg),
                        contentAlignment = Alignment.Center
                    ) {
                        // The check mark only appears on done items; otherwise the circle is an
                        // empty inputBg disc.
                        if (done) {
                            YaxIcon(YaxIcons.check, if (big) 18.dp else 16.dp, Color.White)
                        }
                    }
                    // 文字
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        // The title is recomputed only when a different item is passed in, not on
                        // every recomposition.
                        val mainTitle = remember(item) { extractMainTitle(item) }
                        T(mainTitle, if (big) 17.sp else 15.sp, if (done) YaxColor.ink2 else YaxColor.ink, bold = true, maxLines = 1)
                        // The time line is shown only when the item has a "time" key.
                        if (item.has("time")) {
                            T(
                                item.optString("time"),
                                if (big) 13.sp else 11.sp,
                                YaxColor.ink2
                            )
                        }
                    }
                    // PRN 次数计数小徽标
                    val prnBadge = prnBadgeText(item)
                    // The badge appears only when prnBadgeText returns text.
                    if (prnBadge != null) {
                        // The 999.dp corner radius is larger than the badge, so the badge is drawn
                        // as a pill.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(YaxColor.tagBg)
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) { T(prnBadge, if (big) 12.sp else 10.sp, YaxColor.tagFg, bold = true) }
                    }
                    // Because the lock is Compose state, setting it recomposes the card and shows
                    // this spinner, and clearing it hides the spinner again.
                    if (localLock.value) {
                        Box(modifier = Modifier.padding(start = 8.dp).size(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = YaxColor.blue)
                        }
                    }
                }
            }
        }
    }
}
