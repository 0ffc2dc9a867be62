/*
 * Sets up Firebase, reads the instance ID token and tears Firebase down again, all as static
 * helpers that the rest of the app calls without an instance. register builds FirebaseOptions from
 * the app's assets for a given project and app ID, then creates the default FirebaseApp only if
 * none exists yet. getToken and unregister both go through the default app, so they rely on it
 * having been initialized first. Failures in register and unregister are logged and never thrown
 * to the caller.
 */
package com.sollaren.customappbuilder.transport.push

import android.content.Context
import android.content.res.AssetManager
import com.sollaren.customappbuilder.models.firebase.GoogleServices
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import org.slf4j.LoggerFactory

class FirebaseUtils {

    companion object {
        private val Log = LoggerFactory.getLogger(FirebaseUtils::class.java)

        /**
         * Reads the current instance ID token and maps both a null and an empty string to null, so
         * callers need only one check.
         */
        @JvmStatic
        fun getToken(): String? {
            Log.debug("Getting Firebase token")

            val firebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
            val token: String? = firebaseInstanceId.getToken()

            return if (token.isNullOrEmpty()) {
                Log.debug("Firebase token not available")
                null
            } else {
                Log.debug("Firebase token: {}", token)
                token
            }
        }

        @JvmStatic
        fun register(context: Context, project: String, appId: String) {
            try {
                Log.debug("Firebase init start")

                val applicationContext: Context = context.applicationContext
                val assetManager: AssetManager = applicationContext.assets
                // A null result means no usable options were found in the assets; the else branch
                // then logs an error and Firebase stays uninitialized.
                val firebaseOptions: FirebaseOptions? = GoogleServices.createFirebaseOptions(
                        assetManager, project, appId)

                if (firebaseOptions != null) {
                    try {
                        // FirebaseApp.getInstance throws IllegalStateException when no default app
                        // exists, so it serves as an existence check. Repeated register calls
                        // therefore initialize the default app once and only log on later calls.
                        FirebaseApp.getInstance()
                        Log.debug("Firebase already initialized")
                    } catch (e: IllegalStateException) {
                        FirebaseApp.initializeApp(context.applicationContext, firebaseOptions)
                    }

                    Log.debug("Firebase init finished")
                } else {
                    Log.error("Error initializing Firebase: No Firebase options found")
                }
            } catch (e: Exception) {
                Log.error("Error initializing Firebase: ", e)
            }
        }

        /**
         * deleteInstanceId is a blocking call, so the work runs on a new thread and this method
         * returns at once. Any failure is only logged.
         */
        @JvmStatic
        fun unregister() {
            Thread(Runnable {
                try {
                    Log.debug("Deleting Firebase InstanceId")
                    val firebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
                    firebaseInstanceId.deleteInstanceId()

                    // Deleting the default app after the instance ID means a later register call
                    // finds no app and initializes it again through the catch branch.
                    val firebaseApp: FirebaseApp? = FirebaseApp.getInstance()
                    firebaseApp?.delete()

                    Log.debug("Firebase InstanceId deleted")
                } catch (e: Exception) {
                    Log.error("Error trying to delete Firebase InstanceId: ", e)
                }
            }).start()
        }
    }
}
