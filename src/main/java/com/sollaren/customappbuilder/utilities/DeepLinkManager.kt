/*
 * Routes a deep-link URI to one Listener callback chosen by its host, after checking the scheme,
 * the user's session and whether the target module exists. A link stored in savedDeepLink takes
 * priority over the intent's data and is consumed on every processDeepLink call. Form links
 * resolve a module from the FormID query parameter and pass the other query parameters along as
 * field values. The companion holds process-wide state shared by all instances: savedDeepLink and
 * deepLinksControlStatus, both logged on every assignment.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType
import org.slf4j.LoggerFactory

class DeepLinkManager {

    /**
     * criteria is filled only when a FormID was given but matched no module, so that the caller
     * can report what was looked up.
     */
    data class FormModuleResult(val module: Module?, val criteria: String?)

    enum class DeepLinksControl {
        ALLOW,
        DISABLE,
        DELAY
    }

    companion object {
        private const val HOST_DISPATCHING = "dispatching"
        private const val HOST_FORM = "form"
        private const val HOST_HOME = "home"
        private const val HOST_MESSAGING = "messaging"
        private const val HOST_MYTRANSFERS = "mytransfers"
        private const val HOST_TIMEKEEPING = "timekeeping"
        private const val QUERY_PARM_FORM_ID = "FormID"
        private const val PATH_FORM_START = "/start"

        private val Log = LoggerFactory.getLogger(DeepLinkManager::class.java)

        /**
         * A companion property, so the value is shared across all DeepLinkManager instances; the
         * setter only stores and logs it.
         */
        @JvmStatic
        var deepLinksControlStatus: DeepLinksControl = DeepLinksControl.ALLOW
            set(value) {
                field = value
                Log.debug("DeepLinkManager.deepLinksControlStatus={}", value.name)
            }

        /**
         * A link kept here is read before intent.data by the next processDeepLink call, which then
         * sets this back to null whatever the outcome.
         */
        @JvmStatic
        var savedDeepLink: Uri? = null
            set(value) {
                field = value
                Log.debug("DeepLinkManager.savedDeepLink={}", value)
            }

        @JvmStatic
        fun clearDeepLink(intent: Intent) {
            intent.data = null
            savedDeepLink = null
        }

        @JvmStatic
        fun hasDeepLink(intent: Intent): Boolean {
            return intent.data != null
        }
    }

    interface Listener {
        fun onDispatchingLink()
        fun onFormModuleNotFound(criteria: String?)
        fun onFormStart(module: Module, fieldValues: HashMap<String, String>?)
        fun onHomeLink()
        fun onInvalidLink()
        fun onMessagingLink()
        fun onModuleNotFound(name: String)
        fun onMyTransfersLink()
        fun onTimekeepingLink()
    }

    /**
     * Builds the form's initial values from every query parameter except FormID, in the order Uri
     * reports them; for "?FormID=12&name=Bob&x" it returns {name=Bob, x=""}. A repeated name
     * yields one entry from getQueryParameter, which takes the first value. It returns null, not
     * an empty map, when only FormID is present.
     */
    private fun getApiFieldValues(uri: Uri): HashMap<String, String>? {
        val fieldValues = linkedMapOf<String, String>()
        uri.queryParameterNames
            .filterNot { it == QUERY_PARM_FORM_ID }
            .forEach { fieldName ->
                fieldValues[fieldName] = uri.getQueryParameter(fieldName).orEmpty()
            }
        return if (fieldValues.isEmpty()) null else fieldValues
    }

    /**
     * A missing or empty FormID gives (null, null), so the listener's onFormModuleNotFound
     * receives null criteria; an unknown id such as 12 gives criteria "FormID=12".
     */
    private fun getFormModule(uri: Uri, dataAccess: IDataAccess): FormModuleResult {
        val formId = uri.getQueryParameter(QUERY_PARM_FORM_ID)
        return if (formId.isNullOrEmpty()) {
            FormModuleResult(null, null)
        } else {
            val module = dataAccess.getModuleByApiModuleId(formId)
            if (module == null) {
                FormModuleResult(null, QUERY_PARM_FORM_ID + "=" + formId)
            } else {
                FormModuleResult(module, null)
            }
        }
    }

    /**
     * Returns true only when a navigation callback fired; invalid links, missing modules and
     * skipped cases return false.
     */
    fun processDeepLink(
        context: Context,
        scheme: String,
        intent: Intent,
        dataAccess: IDataAccess,
        listener: Listener
    ): Boolean {
        Log.debug("processDeepLink(): intent={}", intent)
        var processed = false
        val uri = if (savedDeepLink != null) {
            Log.debug("processDeepLink(): savedDeepLink={}", savedDeepLink)
            savedDeepLink
        } else {
            intent.data
        }
        // Cleared before any validation, so a saved link is used for one attempt only and is not
        // restored if that attempt fails or is skipped.
        savedDeepLink = null
        if (uri == null) {
            Log.error("processDeepLink(): Uri is null")
        } else if (uri.scheme != scheme) {
            Log.error("processDeepLink(): Unknown scheme")
            listener.onInvalidLink()
        } else if (!(dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn() && !dataAccess.isLoggingOut)) {
            Log.error("processDeepLink(): Db not open or user not logged in or logging out")
        } else {
            when (uri.host) {
                HOST_TIMEKEEPING -> {
                    if (dataAccess.getModule(ModuleType.TimeKeeping) == null) {
                        Log.error("processDeepLink(): Module does not exist")
                        listener.onModuleNotFound("timekeeping")
                    } else {
                        Log.debug("processDeepLink(): Showing {}", uri.host)
                        listener.onTimekeepingLink()
                        processed = true
                    }
                }
                // Only the exact path "/start" is accepted; any other path under the form host is
                // reported as invalid.
                HOST_FORM -> {
                    if (uri.path != PATH_FORM_START) {
                        Log.error("processDeepLink(): Unknown path")
                        listener.onInvalidLink()
                    } else {
                        val result = getFormModule(uri, dataAccess)
                        if (result.module == null) {
                            Log.error("processDeepLink(): Form module does not exist, {}", result.criteria)
                            listener.onFormModuleNotFound(result.criteria)
                        } else {
                            Log.debug("processDeepLink(): Showing {}", result.module.name)
                            listener.onFormStart(result.module, getApiFieldValues(uri))
                            processed = true
                        }
                    }
                }
                HOST_MYTRANSFERS -> {
                    // The mytransfers host needs a FormRouting module, not a module named after
                    // the host.
                    if (dataAccess.getModule(ModuleType.FormRouting) == null) {
                        Log.error("processDeepLink(): Module does not exist")
                        listener.onModuleNotFound("mytransfers")
                    } else {
                        Log.debug("processDeepLink(): Showing {}", uri.host)
                        listener.onMyTransfersLink()
                        processed = true
                    }
                }
                HOST_MESSAGING -> {
                    if (dataAccess.getModule(ModuleType.Messaging) == null) {
                        Log.error("processDeepLink(): Module does not exist")
                        listener.onModuleNotFound("messaging")
                    } else {
                        Log.debug("processDeepLink(): Showing {}", uri.host)
                        listener.onMessagingLink()
                        processed = true
                    }
                }
                HOST_DISPATCHING -> {
                    if (dataAccess.getModule(ModuleType.Dispatching) == null) {
                        Log.error("processDeepLink(): Module does not exist")
                        listener.onModuleNotFound("dispatching")
                    } else {
                        Log.debug("processDeepLink(): Showing {}", uri.host)
                        listener.onDispatchingLink()
                        processed = true
                    }
                }
                HOST_HOME -> {
                    Log.debug("processDeepLink(): Showing {}", uri.host)
                    listener.onHomeLink()
                    processed = true
                }
                else -> {
                    Log.error("processDeepLink(): Unknown host")
                    listener.onInvalidLink()
                }
            }
            Log.debug("processDeepLink(): Clearing Uri from intent")
            // Runs for every host branch, including unknown hosts and missing modules, so a link
            // that reached this point is never processed twice.
            clearDeepLink(intent)
        }
        return processed
    }
}
