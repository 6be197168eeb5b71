package tunnelstate

import android.content.Context

/** The tunnel state that SingBoxMobileCore keeps in the "hyper_tunnel_state" shared preferences. */
object Runtime {
    class State(val running: Boolean)

    private fun preferences(context: Context) =
        context.getSharedPreferences("hyper_tunnel_state", Context.MODE_PRIVATE)

    fun state(context: Context): State = State(running = preferences(context).getBoolean("running", false))

    fun updateState(context: Context, recentLogs: String) {
        preferences(context).edit().putString("recent_logs", recentLogs).commit()
    }
}
