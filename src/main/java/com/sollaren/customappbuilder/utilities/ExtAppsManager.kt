package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.att.workforcemanager.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Static class that encapsulates various functions for accessing external (3rd party) apps.
 */
class ExtAppsManager
{
    companion object
    {
        @JvmStatic
        private val Log: Logger = LoggerFactory.getLogger(ExtAppsManager::class.java)

        /**
         * For debug purposes:
         * Append "_test" to an action string (ACTION_DIAL, ACTION_VIEW, etc), in order to verify that
         * the app correctly handles errors related to accessing other apps.
         */
        @JvmStatic
        private fun getAction(action: String): String {
            // Only the value 1 changes the action. The changed action matches no activity, which
            // exercises the ActivityNotFoundException path in launch().
            return if (TestManager.mangleIntentAction == 1) action + "_test" else action
        }

        /**
         * Helper function for reducing boilerplate related to try-catching exceptions when
         * attempting to open external apps.
         * @param context Used for creating toast messages
         * @param action The function to call for launching the external app
         * @param notFoundMessageRes The resource string id that's displayed in the toast if an
         *                           activity not found exception is caught.
         */
        @JvmStatic
        private fun launch(
                context: Context,
                action: () -> Unit,
                notFoundMessageRes: Int)
        {
            try
            {
                // Only ActivityNotFoundException is caught; any other exception thrown by the
                // action reaches the caller.
                action.invoke()
            }
            catch (activityException: ActivityNotFoundException)
            {
                Log.error("launch(): ", activityException)
                Toast.makeText(context, notFoundMessageRes, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Launches the generic camera Intent and listens for a result.
         * If no camera app is installed, a toast message appears.
         * @param fragment Used for creating toast messages. Runs onActivityResult when camera
         *                  activity finishes.
         * @param uri The URI to write the image to.
         * @param requestCode Code used for matching starting the activity to the result
         */
        @JvmStatic
        fun launchCamera(
            fragment: Fragment,
            uri: Uri,
            requestCode: Int)
        {
            Log.debug("launchCamera() uri={}", uri)
            // requireContext() runs outside launch()'s try, so a detached fragment throws
            // IllegalStateException before any intent is built.
            launch(fragment.requireContext(), {
                val intent = Intent(getAction(MediaStore.ACTION_IMAGE_CAPTURE))
                // With EXTRA_OUTPUT set, the camera app writes the image to uri rather than
                // returning it in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                fragment.startActivityForResult(intent, requestCode)
            }, R.string.not_found_camera)
        }

        /**
         * Launch Google Maps with "navigate to" initially triggered.
         * If Google Maps are not installed, then display a Toast message.
         * @param context Used to start activity, and for toast message
         * @param latitude The navigate-to latitude
         * @param longitude The navigate-to longitude
         */
        @JvmStatic
        fun launchNavigationMap(context: Context, latitude: Double, longitude: Double)
        {
            Log.debug("launchNavigationMap(): Enter")
            launch(context, {
                val mapIntent = Intent(getAction(Intent.ACTION_VIEW))
                // The coordinates are written as Double text, for example 33.7 and -84.4 give
                // "google.navigation:q=33.7,-84.4".
                mapIntent.data = Uri.parse("google.navigation:q=$latitude,$longitude")
                // Restricting to the Maps package means no other map app is offered. If Maps is
                // missing, the not-found toast is shown instead.
                mapIntent.setPackage("com.google.android.apps.maps")
                context.startActivity(mapIntent)  // Cannot call startActivityForResult() on this
            }, R.string.not_found_google_maps)
        }

        /**
         * Launches the Phone Dialer with the given phone number from within the calling activity.
         * If the app is not installed, a Toast message appears.
         * @param context Used for creating toast messages,
         * @param phoneNumber The number to dial from phone dialer
         */
        @JvmStatic
        fun launchPhoneDialer(context: Context, phoneNumber: String)
        {
            Log.debug("launchPhoneDialer(): Enter")
            launch(context, {
                val phoneIntent = Intent(getAction(Intent.ACTION_DIAL))
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                // The number is inserted as given, with no encoding.
                phoneIntent.data = Uri.parse("tel:$phoneNumber")
                context.startActivity(phoneIntent)  // Cannot call startActivityForResult() on this
            }, R.string.not_found_phone_dialer)
        }

        /**
         * Launches a web browser to view the given url.
         * If the app is not installed, a Toast message appears.
         * @param activity Used for creating toast messages, and for the context to start activity
         * @param url The url to display
         */
        @JvmStatic
        fun launchBrowser(activity: Activity, url: String)
        {
            launch(activity, {
                Log.debug("launchBrowser(): url={}", url)
                val browserIntent = Intent(getAction(Intent.ACTION_VIEW))
                // Uri.parse does not validate the url. A url the system cannot route to an
                // activity ends in the not-found toast rather than an exception.
                browserIntent.data = Uri.parse(url)
                activity.startActivity(browserIntent)
            }, R.string.not_found_browser)
        }

        /**
         * Launches the Contacts provider, allows user to pick a contact visually from the Contacts
         * app. Values returned MUST be parsed in onActivityResult().
         * @param fragment Fragment #startActivityForResult() will be called from
         * @param requestCode Code used for matching starting the activity to the result
         */
        @JvmStatic
        fun launchContactsPicker(fragment: Fragment, requestCode: Int)
        {
            launch(fragment.requireContext(), {
                Log.debug("launchContactsPicker(): Enter")
                // ACTION_PICK on the Contacts URI returns the chosen contact's URI in the result
                // data for onActivityResult().
                val contactsPickerIntent = Intent(getAction(Intent.ACTION_PICK),
                    ContactsContract.Contacts.CONTENT_URI)
                fragment.startActivityForResult(contactsPickerIntent, requestCode)
            }, R.string.not_found_contacts_picker)
        }

        /**
         * Launches the downloads app in order to allow the user to view downloaded files.
         * If the app is not installed, a Toast message appears.
         * @param activity The activity that started the downloads app
         */
        @JvmStatic
        fun launchDownloadViewer(activity: Activity)
        {
            launch(activity, {
                Log.debug("launchDownloadViewer(): Enter")
                val viewDownloadsIntent = Intent(getAction(DownloadManager.ACTION_VIEW_DOWNLOADS))
                activity.startActivity(viewDownloadsIntent)
            }, R.string.no_download_viewer_app)
        }

        /**
         * Launches the generic image gallery in order to pick an image.
         * If app not installed, a Toast message appears instead.
         * @param fragment The fragment that will handle the results of the image gallery activity
         * @param requestCode Code used for matching starting the activity to the result
         */
        @JvmStatic
        fun launchImageGalleryPicker(
            fragment: Fragment,
            requestCode: Int)
        {
            launch(fragment.requireContext(), {
                Log.debug("launchImageGalleryPicker(): Enter")
                // OPEN_DOCUMENT with CATEGORY_OPENABLE offers only images that can be opened as a
                // stream. EXTRA_ALLOW_MULTIPLE false limits the pick to one image.
                val imageGalleryIntent = Intent(getAction(Intent.ACTION_OPEN_DOCUMENT))
                imageGalleryIntent.type = "image/*"
                imageGalleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                imageGalleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
                fragment.startActivityForResult(imageGalleryIntent, requestCode)
            }, R.string.not_found_image_gallery_picker)
        }
    }
}
