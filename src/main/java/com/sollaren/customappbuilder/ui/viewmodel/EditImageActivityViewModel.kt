/*
 * Loads a bitmap from a file path in the background and reports progress through status, leaving
 * the image in the public bitmap field. launchLoadImage sets loading before starting loadImage.
 * loadImage moves status to SHOW_PROGRESS_DIALOG, then to DONE or ERROR, and clears loading.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.utilities.Utilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

class EditImageActivityViewModel : ViewModel() {
    private val mutableStatus = MutableLiveData<Status>()

    companion object {
        private val logger = LoggerFactory.getLogger(EditImageActivityViewModel::class.java)
    }

    val status: LiveData<Status> = mutableStatus
    var bitmap: Bitmap? = null
    /**
     * True from launchLoadImage until the load ends, including after an out-of-memory failure.
     */
    var loading = false

    init {
        // Observers get IDLE before any load starts.
        mutableStatus.value = Status.IDLE
    }

    private suspend fun loadImage(path: String) {
        mutableStatus.value = Status.SHOW_PROGRESS_DIALOG

        mutableStatus.value = withContext(Dispatchers.IO) {
            logger.debug("loadImage(): path={}", path)

            try {
                bitmap = Utilities.getImageBitmap(path, false, false)
                logger.debug("loadImage(): image={}", bitmap)
            } catch (e: OutOfMemoryError) {
                logger.error("loadImage(): Out of memory error", e)
                bitmap = null
            }

            loading = false
            // The result depends only on the bitmap, so a null from getImageBitmap also yields
            // ERROR.
            if (bitmap != null) Status.DONE else Status.ERROR
        }
    }

    fun launchLoadImage(path: String) {
        loading = true
        viewModelScope.launch { loadImage(path) }
    }

    enum class Status { IDLE, SHOW_PROGRESS_DIALOG, DONE, ERROR }
}
