/*
 * Shows a non-cancelable table-of-contents dialog that lists a form's pages and jumps to the
 * tapped one. Both the page adapter and the page-change handling come from the target fragment,
 * which is captured in onCreate only if it implements Listener. Without such a fragment the list
 * stays empty and taps do nothing. Picking a page reports its page number and dismisses the
 * dialog, while the close button only dismisses it.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.view.PageView;
import com.att.workforcemanager.R;

public class FormTocDialogFragment extends BaseDialogFragment {

    public static final String FORM_TOC_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment";

    private ListView listView;

    private Listener listener;

    public static FormTocDialogFragment newInstance() {
        return new FormTocDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment targetFragment = getTargetFragment();
        // Captured here, before onCreateDialog runs, so the caller must set the target fragment
        // before the dialog is shown.
        if (targetFragment != null && targetFragment instanceof Listener) {
            listener = (Listener) targetFragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_form_toc, null);

        IDataAccess dataAccess = DataAccess.getInstance();
        // The accent color string must be in a format Color.parseColor accepts, such as #RRGGBB,
        // or an IllegalArgumentException is thrown.
        int backgroundColor = Color.parseColor(dataAccess.getAccentColor());

        TextView formTocTitle = (TextView) view.findViewById(R.id.form_toc_title);
        formTocTitle.setBackgroundColor(backgroundColor);

        listView = (ListView) view.findViewById(R.id.form_toc_pages_list);

        // Add a non-selectable footer row after the last page.
        TextView zeroHeightFooterView = (TextView) inflater.inflate(R.layout.list_row_form_toc, null);
        // Passing false for isSelectable keeps the footer row from being clicked, so onItemClick
        // never receives its position.
        listView.addFooterView(zeroHeightFooterView, null, false);

        // Initialize with data after footer view is added.
        if (listener != null) {
            CustomPageViewListAdapter adapter = listener.getPageViewListAdapter();
            listView.setAdapter(adapter);
            // Scrolls so the adapter's selected page is visible when the dialog opens.
            listView.setSelection(adapter.getSelectedPosition());
        }

        // Back presses and outside taps cannot close the dialog; only a page tap or the close
        // button dismisses it.
        setCancelable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * List item was pressed
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (listener != null) {
                    // listView.getAdapter() returns the adapter that wraps the footer, and with no
                    // header rows its positions match the page adapter's, so position 2 is the
                    // third page.
                    int pageNumber = ((PageView) listView.getAdapter().getItem(position)).getPageNumber();
                    listener.onPageSelected(pageNumber);
                    dismiss();
                }
            }
        });

        // Handle button clicks
        Button btnClose = (Button) view.findViewById(R.id.form_toc_button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Implemented by the target fragment, which supplies the page adapter, including its selected
     * position, and receives the page number picked here.
     */
    public interface Listener {

        CustomPageViewListAdapter getPageViewListAdapter();

        void onPageSelected(int pagePosition);
    }
}
