// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose tokens come from Google's
// servers: this process's token is made once and kept, and the service is a plain Service whose
// onNewToken its caller drives.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val shared = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = shared
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
