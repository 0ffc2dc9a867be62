/*
 * Builds and keeps up a row of image thumbnails for binary form fields inside a container view.
 * addThumbnail appends a RelativeLayout whose child 0 is an ImageView tagged with a BinaryTag and
 * whose child 1 is a notes TextView. removeThumbnail and updateThumbnail find a thumbnail through
 * the tag's imageIndex. The container's children, those indices and any list passed in must
 * therefore stay in the same order, and removal renumbers the remaining thumbnails to keep it so.
 */
package com.sollaren.customappbuilder.ui.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.FieldControlType
import com.sollaren.customappbuilder.models.FormFieldBinaryData
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.R

object ThumbnailHelper {
    fun addThumbnail(fieldControlType: FieldControlType, ffd: FormFieldData, readOnly: Boolean, deleteOnly: Boolean, onThumbnailClickListener: View.OnClickListener, imageContainer: ViewGroup, formHeaderId: String, context: Context, binaryModuleType: IDataAccess.BinaryModuleType) {
        // The field's value must be FormFieldBinaryData, or this cast throws ClassCastException.
        val ffbd = ffd.value as FormFieldBinaryData
        val thumbnail = Utilities.getImageBitmap(Utilities.getThumbnailPath(context, formHeaderId, ffbd.id, false, true), true, fieldControlType === FieldControlType.Camera)

        val binaryTag = BinaryTag()
        binaryTag.fieldIndex = ffd.fieldIndex
        binaryTag.pageIndex = ffd.pageIndex
        // Taken before the layout is added at the end, so the first thumbnail gets 0 and the third
        // gets 2, matching its position in the container.
        binaryTag.imageIndex = imageContainer.childCount
        binaryTag.formHeaderId = formHeaderId
        binaryTag.ffbd = ffbd
        binaryTag.isReadOnly = readOnly
        binaryTag.isDeleteOnly = deleteOnly
        binaryTag.isPicture = fieldControlType === FieldControlType.Camera
        binaryTag.binaryModuleType = binaryModuleType

        // The same 8dp value sets the margins on all sides and the padding on every side but the
        // bottom.
        val indicator = Utilities.convertDpToPixels(8f, context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(indicator, indicator, indicator, indicator)

        val thumbnailLayout = RelativeLayout(context)
        thumbnailLayout.setPadding(indicator, indicator, indicator, 0)
        thumbnailLayout.layoutParams = layoutParams
        thumbnailLayout.setBackgroundColor(Color.WHITE)

        val iv = ImageView(context)
        // A generated id is needed because the notes TextView's RelativeLayout rules refer to this
        // view by id.
        iv.id = Utilities.generateViewId()
        iv.tag = binaryTag
        iv.setOnClickListener(onThumbnailClickListener)



        // A missing thumbnail file shows a placeholder, and isNotFound records which case
        // happened.
        if (thumbnail != null) {
            iv.setImageBitmap(thumbnail)
            binaryTag.isNotFound = false
        } else {
            binaryTag.isNotFound = true
            iv.setImageResource(R.drawable.ic_missing_image_blue_50w)
        }
        thumbnailLayout.addView(iv)

        val notesLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The notes sit under the image and match its width, cut to two lines with an ellipsis.
        notesLayoutParams.addRule(RelativeLayout.BELOW, iv.id)
        notesLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv.id)
        notesLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, iv.id)
        val tv = TextView(context)
        tv.text = binaryTag.ffbd.notes
        tv.layoutParams = notesLayoutParams
        tv.setTextColor(context.resources.getColor(R.color.black_80))
        tv.setMaxLines(2)
        tv.setEllipsize(TextUtils.TruncateAt.END)
        thumbnailLayout.addView(tv)
        imageContainer.addView(thumbnailLayout)
    }

    /**
     * The view and the list entry are removed at the same index, so the list must be in the same
     * order as the container. With three thumbnails, removing index 1 turns the old index 2 into
     * 1.
     */
    fun removeThumbnail(binaryTag: BinaryTag, list: ArrayList<FormFieldData>?, imageContainer: ViewGroup?) {
        imageContainer?.removeViewAt(binaryTag.imageIndex)
        list?.removeAt(binaryTag.imageIndex)

        // Re-number the remaining thumbnails so their tags match their positions
        for (i in 0 until (imageContainer?.childCount ?: 0)) {
            // This relies on addThumbnail's layout, with the ImageView as the first child of each
            // thumbnail.
            val iv = (imageContainer?.getChildAt(i) as ViewGroup).getChildAt(0) as ImageView
            val currentTag = iv.tag as BinaryTag
            currentTag.imageIndex = i
            iv.tag = currentTag
        }
    }

    /**
     * Either removes the thumbnail or reloads its bitmap from the same thumbnail path and
     * refreshes its notes text in place.
     */
    fun updateThumbnail(binaryTag: BinaryTag, remove: Boolean, list: ArrayList<FormFieldData>?, imageContainer: ViewGroup?, formHeaderId: String, context: Context) {
        if (remove) {
            removeThumbnail(binaryTag, list, imageContainer)
        } else {
            val thumbnail = Utilities.getImageBitmap(Utilities.getThumbnailPath(context, formHeaderId, binaryTag.ffbd.id, false, true), true, binaryTag.isPicture)
            // The thumbnail is found by imageIndex, so this depends on the numbering that
            // removeThumbnail keeps.
            val thumbnailLayout = imageContainer?.getChildAt(binaryTag.imageIndex) as RelativeLayout
            val iv = thumbnailLayout.getChildAt(0) as ImageView
            val tv = thumbnailLayout.getChildAt(1) as TextView
            tv.text = binaryTag.ffbd.notes
            if (thumbnail != null) {
                iv.setImageBitmap(thumbnail)
            } else {
                iv.setImageResource(R.drawable.ic_missing_image_blue_50w)
            }
            binaryTag.isNotFound = false
        }
    }
}
