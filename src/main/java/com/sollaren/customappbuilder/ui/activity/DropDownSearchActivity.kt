package com.sollaren.customappbuilder.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText

import app.resource.ids.ViewIds

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.ui.adapter.CustomDropDownSearchAdapter
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The activity displayed for searching within long drop-down lists
 */
class DropDownSearchActivity : BaseActionBarActivity(), CustomDropDownSearchAdapter.ClickListener
{
    // TITLE and DATA are expected to be Base64 strings that EncryptDecrypt can decrypt, not plain
    // text.
    companion object
    {
        /* The internal logger for this class */
        private val Log : Logger = LoggerFactory.getLogger(DropDownSearchActivity::class.java)

        /* The extras for common drop down search parameters */
        const val TITLE = "title"
        const val DATA = "data"

        /* The broadcast action dispatched when the search is completed */
        const val DROP_DOWN_BROADCAST = "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST"

        /* The extra used for storing the selected key (and checking for it) */
        const val SELECTED_KEY = "selected_key"

        /* The extra used for storing the selected value (and checking for it) */
        const val SELECTED_VALUE = "selected_value"

        /* The extra used for storing the search closed state */
        const val SEARCH_CLOSED = "search_closed"

        /**
         * Returns the selected key from the given intent
         *
         * @param intent The intent to read from
         *
         * @return The selected key in the list
         */
        @JvmStatic
        fun getSelectedKey (intent : Intent) : String
        {
            // Only meaningful when isSearchClosed() is false, because a closed-search broadcast
            // carries no key or value.
            return intent.getStringExtra(SELECTED_KEY) ?: ""
        }

        /**
         * Returns the selected value from the given intent
         *
         * @param intent The intent to read from
         *
         * @return The selected value in the list
         */
        @JvmStatic
        fun getSelectedValue (intent : Intent) : String
        {
            return intent.getStringExtra(SELECTED_VALUE) ?: ""
        }

        /**
         * Returns true if the given intent has a searchClosed condition
         *
         * @param intent The intent to check
         *
         * @return True if the search was closed, false if a valid result was selected
         */
        @JvmStatic
        fun isSearchClosed (intent : Intent) : Boolean
        {
            // Only the presence of the extra is checked, not its value.
            return intent.hasExtra(SEARCH_CLOSED)
        }
    }

    /* The adapter which shows the data on the screen */
    private lateinit var viewAdapter : RecyclerView.Adapter<*>

    /* The layout manager used for major components */
    private lateinit var viewManager : RecyclerView.LayoutManager

    /* Things we grab from the view */
    private lateinit var recyclerView : RecyclerView

    /**
     * Decrypts the given data string
     *
     * @param data The string to decrypt
     *
     * @return The decrypted string, or an empty string on errors
     */
    private fun decryptString (data : String?, decrypt : EncryptDecrypt) : String
    {
        try
        {
            // A null input is handled the same way as an empty one, so callers can pass intent
            // extras straight through.
            data ?: run {
                Log.error("decryptString(): Encrypted data is empty")
                return ""
            }

            if (data.isEmpty()) {
                Log.error("decryptString(): Encrypted data is empty")
                return ""
            }

            // The input must be Base64 text.
            val decrypted = decrypt.decryptFromBase64String(data)

            if (decrypted == null || decrypted.isEmpty())
            {
                Log.error("decryptString(): Decrypted data is empty")
                return ""
            }

            return decrypted
        }
        catch (exception : IllegalArgumentException)
        {
            // Each listed failure is logged and falls through to the empty-string return below.
            // Exception types not listed here propagate to the caller.
            Log.error("decryptString(): ", exception)
        }
        catch (exception : NoSuchAlgorithmException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : NoSuchPaddingException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : InvalidAlgorithmParameterException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : InvalidKeyException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : KeyStoreException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : CertificateException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : IOException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : NoSuchProviderException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : UnrecoverableEntryException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : BadPaddingException)
        {
            Log.error("decryptString(): ", exception)
        }
        catch (exception : IllegalBlockSizeException)
        {
            Log.error("decryptString(): ", exception)
        }

        // Reached only after a caught exception.
        return ""
    }

    /**
     * Sends a broadcasted event with the given result
     *
     * @param key The key of the selected element
     * @param value The value of the selected element
     */
    private fun sendBroadcast (key : String = "", value : String = "", searchClosed : Boolean = false)
    {
        val broadcastIntent = Intent(DROP_DOWN_BROADCAST)

        // The two outcomes are exclusive. A closed search carries only SEARCH_CLOSED, and a
        // selection carries only the key and value.
        if (searchClosed)
            broadcastIntent.putExtra(SEARCH_CLOSED, true)
        else
        {
            broadcastIntent.putExtra(SELECTED_KEY, key)
            broadcastIntent.putExtra(SELECTED_VALUE, value)
        }

        // LocalBroadcastManager delivers only within this app's process, so receivers must
        // register with it rather than with the Context.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(broadcastIntent)
    }

    /**
     * Called if the user presses the back button
     */
    override fun onBackPressed ()
    {
        super.onBackPressed()

        // Sent after super.onBackPressed(), so the activity is already finishing when listeners
        // hear that the search was closed.
        sendBroadcast(searchClosed = true)
    }

    /**
     * Called when a click is received on an item in a list
     *
     * @param key The key associated with clicked on item
     * @param value The value associated with clicked on item
     */
    override fun onClick (key : String, value : String)
    {
        // The result is broadcast before finish() so it goes out even as this screen closes.
        sendBroadcast(key, value)

        finish()
    }

    /**
     * Creates the activity
     *
     * @param savedInstanceState The bundle with saved data
     */
    public override fun onCreate (savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        setContentView(R.layout.activity_drop_down_search)
        Utilities.setTheme(this)

        // Create an instance for encryption/decryption
        val decrypt = EncryptDecryptFactory.create()

        // Checks if this activity was started with the proper parameters
        if (intent.hasExtra(TITLE))
        {
            // If decryption fails, the title is set to an empty string.
            val title : String? = intent.getStringExtra(TITLE)

            // Set the title accordingly
            Utilities.setTitle(this, decryptString(title, decrypt))
        }

        if (intent.hasExtra(DATA))
        {
            val data = intent.getStringExtra(DATA)
            // Break up the data string into a set of options for the list
            val elements = decryptString(data, decrypt)

            // linkedMapOf keeps insertion order, so the list shows options in the order they
            // appear in DATA. For a duplicate key, the later value replaces the earlier one, but
            // the key keeps its original position.
            val options = linkedMapOf<String, String>()

            // DATA decrypts to comma-separated "key=value" entries with URI-encoded values. For
            // example, "1=Red%20Car,2=Blue," becomes {"1" to "Red Car", "2" to "Blue"}. The empty
            // entry after the trailing comma is skipped.
            elements.split(',').forEach {
                if (!it.isEmpty()) {
                    // Every non-empty entry must contain '='. Any text after a second '=' is
                    // dropped, and keys are not URI-decoded.
                    val keyValue = it.split("=")

                    options.put(keyValue[0], Uri.decode(keyValue[1]))
                }
            }

            viewAdapter = CustomDropDownSearchAdapter(options, this)
        }
        else
            viewAdapter = CustomDropDownSearchAdapter(linkedMapOf<String, String>(), this)

        // This is a nice trick to monitor for changes in the search bar
        val textView = findViewById<EditText>(ViewIds.activityDropDownSearch)
        textView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every keystroke re-runs the adapter's filter with the full current text.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                (viewAdapter as CustomDropDownSearchAdapter).getFilter().filter(sequence.toString())
            }

        })

        // Create the view manager which will lay items out in the list (linear item layout)
        viewManager = LinearLayoutManager(this)

        // Grab our recycler view from the layout
        val recycler = findViewById<RecyclerView>(R.id.activityDropDownList)
        // Filtering changes the adapter contents, not the list's own dimensions.
        recycler.setHasFixedSize(true)

        // Associate the manager with the list and assign the adapter
        recycler.setLayoutManager(viewManager)
        recycler.setAdapter(viewAdapter)

        // Add a divider between list items
        val divider =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.list_row_divider)
        // If the drawable cannot be loaded, the default divider stays in place.
        drawable?.let { divider.setDrawable(it) }
        recycler.addItemDecoration(divider)

        recyclerView = recycler
    }

    /**
     * Called when an option has been selected
     *
     * @param item The item that was selected
     *
     * @return True if the action was handled
     */
    override public fun onOptionsItemSelected (item : MenuItem) : Boolean {
        return when (item.getItemId()) {
            // The toolbar up button behaves like back, so it also broadcasts that the search was
            // closed.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
