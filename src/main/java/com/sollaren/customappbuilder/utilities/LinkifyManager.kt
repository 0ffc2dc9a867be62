/*
 * Turns plain strings into clickable links for a TextView: the system TextClassifier does it on
 * API 28+, and the TextView's built-in autoLink mask does it otherwise. On API 28+,
 * initTextClassifier must run before linkify, because linkify reads the entity config it sets.
 * requestLinkify runs linkify on Dispatchers.Default and passes the Spannable, or null when
 * nothing was linked, to the listener. applyLinkifyResult accepts that same value. All state lives
 * in the companion object, so one classifier is shared process-wide, and the @Synchronized pair
 * keeps setup and linking from overlapping.
 */
package com.sollaren.customappbuilder.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLinks
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.sollaren.customappbuilder.ui.view.CustomEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LinkifyManager {

    companion object {

        /**
         * Mask used by the autoLink fallback. Unlike the classifier's entity list, it has no
         * street addresses.
         */
        private const val LINKIFY_MASK = Linkify.EMAIL_ADDRESSES or
                Linkify.PHONE_NUMBERS or
                Linkify.WEB_URLS

        private val Log: Logger = LoggerFactory.getLogger(LinkifyManager::class.java)

        private var textClassifier: TextClassifier? = null

        private lateinit var linkifyEntityConfig: TextClassifier.EntityConfig

        @Synchronized
        fun initTextClassifier(context: Context) {
            // Runs at most once, because later calls see a non-null classifier and skip setup.
            // Below API 28 nothing is set, and linkify never reads it there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textClassifier == null) {
                val textClassificationManager = context.getSystemService(Context.TEXT_CLASSIFICATION_SERVICE) as TextClassificationManager
                textClassifier = textClassificationManager.textClassifier
                if(textClassifier != null) {
                    val entityList = listOf(
                            TextClassifier.TYPE_PHONE,
                            TextClassifier.TYPE_EMAIL,
                            TextClassifier.TYPE_URL,
                            TextClassifier.TYPE_ADDRESS)
                    linkifyEntityConfig = TextClassifier.EntityConfig.createWithExplicitEntityList(
                            entityList)
                } else {
                    Log.error("initTextClassifier(): textClassifier is null")
                }
            }
        }

        @SuppressLint("DefaultLocale")
        @Synchronized
        fun linkify(text: String): Spannable? {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.debug("linkify(): linkifying using Android 9+ AI linkify")
                val spannableString = SpannableString.valueOf(text)
                val linksRequest = TextLinks.Request.Builder(text)
                        .setDefaultLocales(LocaleList.getDefault())
                        .setEntityConfig(linkifyEntityConfig)
                        .build()
                // apply writes spans into spannableString in place and returns a status. A null
                // classifier falls back to STATUS_NO_LINKS_APPLIED, so the method returns null.
                val linksResult = textClassifier?.generateLinks(linksRequest)?.apply(
                        spannableString, 0, null) ?: TextLinks.STATUS_NO_LINKS_APPLIED
                if(linksResult == TextLinks.STATUS_LINKS_APPLIED) {
                    return spannableString
                }
            }
            return null
        }

        fun applyLinkifyResult(view: TextView, spannable: Spannable?) {
            // The else branch also runs on API 28+ when linkify returned null, leaving link
            // detection to the TextView's autoLink.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && spannable != null) {
                // Cleared so the TextView doesn't rescan the text and replace the classifier's
                // spans when it is set.
                view.autoLinkMask = 0
                view.setText(spannable)
                view.movementMethod = LinkMovementMethod.getInstance()
                if(view is CustomEditText) {
                    view.setAllowMenu(true)
                    view.setCanPaste(false)
                }
            } else {
                Log.debug("applyLinkifyResult(): linkifying using older Android 7-8 linkify")
                view.autoLinkMask = LINKIFY_MASK
                view.linksClickable = true
                if(view is CustomEditText) {
                    view.setAllowMenu(false)
                    view.setCanPaste(false)
                    // TYPE_NULL stops keyboard input, while setTextIsSelectable keeps the text
                    // selectable.
                    view.setRawInputType(InputType.TYPE_NULL)
                    view.setTextIsSelectable(true)
                }
            }
        }

        fun requestLinkify(s: String?, lifecycleOwner: LifecycleOwner, listener: LinkifyListener) {
            // Null or empty input returns without ever calling the listener.
            if(s.isNullOrEmpty()) {
                return
            }

            lifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.Default) {
                    linkify(s)
                }

                // Skips the callback if the owner has dropped below CREATED by the time linkify
                // finishes.
                if(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    listener.onLinkifyResult(result)
                }
            }
        }
    }
}
