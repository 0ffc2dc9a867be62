/*
 * Inflates the new-order-read layout and looks up its recycler view and bottom navigation bar
 * once, when the binding is built. The factory lets the caller choose whether the root also joins
 * the given parent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.att.workforcemanager.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * View binding of layout fragment_new_order_read: the views NewOrderReadFragment reads.
 */
class FragmentNewOrderReadBinding private constructor(val root: View) {
    val fragmentNewOrderRecyclerView: RecyclerView = root.findViewById(R.id.fragmentNewOrderRecyclerView)
    val orderReadBottomNavBar: BottomNavigationView = root.findViewById(R.id.orderReadBottomNavBar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentNewOrderReadBinding {
            // Passing false still lets the parent supply the root's layout params without adding
            // it, so it is attached at most once, below. A null parent skips attaching even when
            // attachToParent is true.
            val root = inflater.inflate(R.layout.fragment_new_order_read, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentNewOrderReadBinding(root)
        }
    }
}
