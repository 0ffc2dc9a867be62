/*
 * Shows a list of form attachments handed over by another screen and lets the user download one of
 * them or all of them. The companion launcher turns the list into JSON, encrypts it into a Base64
 * string and puts it in the intent together with an entity id, a creation time and a module type.
 * onCreate reverses these steps, fills the list, and passes the ids to the view model. Taps and
 * the download-all button pass a network check before they ask the view model for binaries. The
 * view model's status flow then drives a progress dialog, a browser tab, the download viewer or an
 * error snackbar.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.ui.adapter.AttachmentsListAdapter
import com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment
import com.sollaren.customappbuilder.ui.viewmodel.AttachmentsListActivityViewModel
import com.sollaren.customappbuilder.utilities.ExtAppsManager
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.AndroidEntryPoint
import databinding.ActivityAttachmentsListBinding
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AttachmentsListActivity : Hilt_AttachmentsListActivity(), NavigationBarView.OnItemSelectedListener, ISaveWork {
    private lateinit var binding: ActivityAttachmentsListBinding
    private val viewModel: AttachmentsListActivityViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")
        binding = ActivityAttachmentsListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Utilities.setTheme(this)

        // Rows are laid out vertically with a divider between them. The custom divider drawable is
        // applied only when the resource resolves; otherwise the decoration keeps its default
        // divider.
        binding.attachmentsList.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@AttachmentsListActivity)
            val dividerItemDecoration = DividerItemDecoration(
                this@AttachmentsListActivity,
                LinearLayoutManager.VERTICAL
            )
            ContextCompat.getDrawable(
                this@AttachmentsListActivity,
                R.drawable.list_row_divider
            )?.let {
                dividerItemDecoration.setDrawable(it)
            }
            addItemDecoration(dividerItemDecoration)
        }

        val intent = intent
        try {
            // If the extra is absent, the count, the adapter and the download-all listener are
            // left unset, and no error is raised.
            intent.getStringExtra(FORM_FIELD_DATA)?.let { attachmentsExtraJson ->
                val encryptDecrypt = EncryptDecryptFactory.create()
                val decrypted = encryptDecrypt.decryptFromBase64String(attachmentsExtraJson)
                val listOfFormFieldDataType = object : TypeToken<ArrayList<FormFieldData>>() {}.type
                // This uses the same Gson configuration as the launcher's serialization, so the
                // JSON written there can be read back here.
                val formFieldDataList = FormFieldData.getFormFieldDataGson( true ).fromJson<ArrayList<FormFieldData>>(decrypted, listOfFormFieldDataType)
                binding.attachmentsCount.text = getString(R.string.attachments_count, formFieldDataList.size)
                binding.attachmentsList.adapter = AttachmentsListAdapter( this,formFieldDataList) {
                    attachmentSelected(it)
                }
                binding.downloadAllButton.setOnClickListener {
                    downloadAllAttachments(formFieldDataList)
                }
            }
        } catch (e: Exception) {
            // Only security, bad-argument and I/O failures are caught: the message is shown, the
            // error is logged and the screen is finished. Any other exception is rethrown.
            when (e) {
                is GeneralSecurityException,
                is IllegalArgumentException,
                is IOException -> {
                    Utilities.showMessage(this, e.message)
                    Log.error("onCreate(): ", e)
                    finish()
                }
                else -> throw e
            }
        }

        // The entity id falls back to 0 when the extra is missing.
        val entityId = intent.getLongExtra(ENTITY_ID, 0)
        // The creation time and the module type are required. The !! throws if either extra is
        // missing, and valueOf throws unless the string names a BinaryModuleType constant, as the
        // launcher's use of name produces.
        val formCreatedUtc = CustomDateTime.parse(intent.getStringExtra(FORM_CREATED_UTC)!!)
        val binaryModuleType = IDataAccess.BinaryModuleType.valueOf(intent.getStringExtra(
            BINARY_MODULE_TYPE)!!)

        viewModel.init(entityId, formCreatedUtc, binaryModuleType)

        // The flow is collected only while the activity is at least started. Collection is
        // cancelled on stop and begins again on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.publicStatusFlow.collect {
                    handleStatus(it)
                }
            }
        }

        binding.bottomNav.setOnItemSelectedListener(this)
    }

    /**
     * Only the close item is consumed, and it finishes the screen. For every other item the method
     * returns false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var result = false
        if (item.itemId == R.id.attachments_list_close_menu_item) {
            result = true
            finish()
        }
        return result
    }

    /**
     * The screen reports that it has no work to save.
     */
    override fun canSaveWork(): Boolean {
        return false
    }

    private fun handleStatus(status: AttachmentsListActivityViewModel.Status) {
        // Any status other than IDLE first dismisses an open progress dialog, so results such as
        // ERROR or a completed batch also end the progress display. The two progress statuses then
        // open it again.
        if (status != AttachmentsListActivityViewModel.Status.IDLE) {
            closeProgressDialog()
        }
        when (status) {
            AttachmentsListActivityViewModel.Status.IDLE,
            AttachmentsListActivityViewModel.Status.BINARY_DOWNLOAD_COMPLETE -> { }
            AttachmentsListActivityViewModel.Status.SHOW_PROGRESS_DIALOG -> {
                showProgressDialog()
            }
            AttachmentsListActivityViewModel.Status.EXTERNAL_BINARY_DOWNLOADED_NEEDED -> {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                // The address comes from the view model and opens in a Custom Tab instead of being
                // downloaded inside the app.
                customTabsIntent.launchUrl(this, Uri.parse(viewModel.externalUrl))
            }
            AttachmentsListActivityViewModel.Status.BINARY_BATCH_DOWNLOAD_STARTED -> {
                showProgressDialog()
            }
            AttachmentsListActivityViewModel.Status.BINARY_BATCH_DOWNLOAD_COMPLETE -> {
                // Download done, launch viewer.
                ExtAppsManager.launchDownloadViewer(this)
            }
            AttachmentsListActivityViewModel.Status.ERROR -> {
                Snackbar.make(binding.root, getString(R.string.attachment_download_error), Snackbar.LENGTH_LONG).show()
            }
            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    /**
     * Called from the adapter when a row is tapped. When there is no network, the check shows a
     * message and no request is made.
     */
    private fun attachmentSelected(data: FormFieldData) {
        if (checkNetworkConnection(this)) {
            viewModel.requestAttachmentBinary(data)
        }
    }

    private fun downloadAllAttachments(list: ArrayList<FormFieldData>) {
        if (checkNetworkConnection(this)) {
            viewModel.requestAttachmentBinaryBatchDownload( list )
        }
    }

    /**
     * The tag lookup stops a second dialog from stacking on top of one that is already shown.
     * Cancelling the dialog closes it and then stops the view model's pending work.
     */
    private fun showProgressDialog() {
        supportFragmentManager.run {
            if (findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment") == null) {
                val dialog = ProgressDialogFragment.newInstance(-1, true)
                dialog.show(this, "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment")
                dialog.setCancelListener(object : ProgressDialogFragment.CancelListener {
                    override fun onCancel() {
                        closeProgressDialog()
                        viewModel.cancel()
                    }
                })
            }
        }
    }

    private fun closeProgressDialog() {
        // The nullable cast yields null when no dialog is present, and in that case nothing is
        // dismissed.
        val fragment = supportFragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment") as DialogFragment?
        fragment?.dismiss()
    }

    companion object {
        const val TAG: String = "com.sollaren.customappbuilder.ui.activity.AttachmentsListActivity"
        /**
         * These extra keys are shared by the launcher, which writes them, and onCreate, which
         * reads them back.
         */
        const val ENTITY_ID: String = "entity_id"
        const val FORM_CREATED_UTC: String = "form_created_utc"
        const val BINARY_MODULE_TYPE: String = "binary_module_type"
        const val FORM_FIELD_DATA: String = "form_field_data"

        /**
         * Returns false and shows a no-network message when NetworkMonitor reports no data. It
         * sits in the companion so that both the static launcher and the activity's click handlers
         * can call it.
         */
        private fun checkNetworkConnection(context: Context): Boolean {
            var result = true
            if (!NetworkMonitor.getInstance().isNetworkDataAvailable) {
                Utilities.showMessage(context, context.getString(R.string.attachments_no_network))
                result = false
            }
            return result
        }

        /**
         * Does nothing when offline. Otherwise it serializes the list, encrypts it to Base64 and
         * passes the creation time as an ISO string for CustomDateTime.parse, and the module type
         * by enum name for valueOf. It then starts the activity.
         */
        @JvmStatic
        fun showAttachmentsListScreen(context: Context, entityId: Long, formCreatedUtc: CustomDateTime, binaryModuleType: IDataAccess.BinaryModuleType, formFieldDataList: ArrayList<FormFieldData> ) {

            if (!checkNetworkConnection(context)) return

            val formFieldDataListJson : String = FormFieldData.getFormFieldDataGson(true).toJson( formFieldDataList )
            val decrypt = EncryptDecryptFactory.create()
            val encrypt = decrypt.encryptToBase64String(formFieldDataListJson)
            val intent = Intent(context, AttachmentsListActivity::class.java)
            intent.putExtra(ENTITY_ID, entityId)
            intent.putExtra(FORM_CREATED_UTC, formCreatedUtc.toDateTimeISO())
            intent.putExtra(BINARY_MODULE_TYPE, binaryModuleType.name)
            intent.putExtra(FORM_FIELD_DATA, encrypt)
            context.startActivity(intent)
        }
    }
}
