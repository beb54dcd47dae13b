/*
 * Refreshes both widget types when the app's own package is replaced, and ignores every other
 * broadcast action.
 */
package net.tornevan.teatime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> App.instance.refreshWidgets()
        }
    }
}
