package com.sollaren.customappbuilder.utilities

import android.text.Spannable

/**
 * Interface used to retrieve the output of Linkify asynchronously.
 */
interface LinkifyListener
{
    /**
     * Called when the linkified version of the text is finished being converted.
     * @param result The result of Linkify
     */
    fun onLinkifyResult(result: Spannable?)
}
