package cz.telvotor.meteocentrum.communication.notifications

import com.google.firebase.messaging.FirebaseMessagingService

class NotificationService : FirebaseMessagingService() {

    /**
     * The new token is sent together with a location. Without location permission nothing is sent.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // When this device receives a new Firebase token, send the new token to the backend server
        BackgroundLocationUpdateService.updateLocationAndToken(this)
    }
}
