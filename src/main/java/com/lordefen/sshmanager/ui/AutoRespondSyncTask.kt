package com.lordefen.sshmanager.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AutoRespondSyncTask called on Main. autoRespondOk on IO; if !ok show Toast "Failed to sync".
 */
internal class AutoRespondSyncTask(private val activity: TerminalActivity) {
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) { AutoRespondOk(activity)() }
        // The Toast runs after withContext returns, so it is shown back on the calling Main
        // thread.
        if (!ok) Toast.makeText(activity, "Failed to sync", Toast.LENGTH_SHORT).show()
    }
}
