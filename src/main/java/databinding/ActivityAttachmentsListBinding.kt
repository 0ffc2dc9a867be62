/*
 * Inflates the attachments-list layout without a parent and looks up its list, count text,
 * download-all button and bottom navigation once, when the binding is built, so callers read them
 * as fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * View binding of layout activity_attachments_list: the views AttachmentsListActivity reads.
 */
class ActivityAttachmentsListBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the constructor, so a view id that is absent from the layout makes
     * findViewById return null and fails the non-null property at construction.
     */
    val attachmentsList: RecyclerView = root.findViewById(R.id.attachments_list)
    val attachmentsCount: TextView = root.findViewById(R.id.attachments_count)
    val downloadAllButton: Button = root.findViewById(R.id.download_all_button)
    val bottomNav: BottomNavigationView = root.findViewById(R.id.bottom_nav)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityAttachmentsListBinding(inflater.inflate(R.layout.activity_attachments_list, null, false))
    }
}
