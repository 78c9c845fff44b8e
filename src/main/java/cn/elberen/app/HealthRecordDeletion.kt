/*
 * Deletes one health record for an elder through apiDel, then either bumps a shared tick counter
 * or toasts the error message.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

internal suspend fun deleteHealthRecord(r: JSONObject, elderId: String, ctx: Context, tick: MutableIntState) {
        val d = apiDel("/api/health-records/" + r.optString("id") + "?elder_id=" + elderId, null)
        if (d.ok) tick.intValue++ else Toast.makeText(ctx, d.err, Toast.LENGTH_SHORT).show()
    }
