/*
 * Deletes one health record on the server when invoked as a suspend function, building the request
 * path from the record's id and the elder's id and sending no body. On success it bumps the shared
 * tick; on failure it shows the returned error text as a short toast on ctx.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeleteHealthLog : suspend (CoroutineScope) -> Unit {
    private val o: JSONObject
    private val elderId: String
    private val ctx: Context
    private val tick: MutableIntState

    constructor(
        o: JSONObject,
        elderId: String,
        ctx: Context,
        tick: MutableIntState
    ) {
        this.o = o
        this.elderId = elderId
        this.ctx = ctx
        this.tick = tick
    }

    override suspend fun invoke(launchScope: CoroutineScope) {
        val res = apiDel("/api/health-logs/" + o.optString("id") + "?elder_id=" + elderId, null)
        if (res.ok) {
            // Bumping the tick makes the screen reload its records
            tick.intValue = tick.intValue + 1
        } else Toast.makeText(ctx, res.err, Toast.LENGTH_SHORT).show()
    }
}
