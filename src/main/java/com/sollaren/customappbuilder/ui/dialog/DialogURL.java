/*
 * Shows a dialog that lets the user pick one API domain from the string array
 * cab_api_domain_types. It builds one radio button per entry and pre-checks the index stored in
 * DataAccess. Checking a button only updates a field. OK writes that field back to DataAccess;
 * Cancel leaves the stored value unchanged.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.att.workforcemanager.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogURL extends DialogFragment {

    private static final Logger Log = LoggerFactory.getLogger(DialogURL.class);

    /**
     * Index chosen so far. Each radio button's listener updates it, and the OK handler reads it.
     */
    private int selectedDomainIndex = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final IDataAccess dataAccess = DataAccess.getInstance();

        View v = inflater.inflate(R.layout.dialog_url, null);

        String[] domainTypes = getResources().getStringArray(R.array.cab_api_domain_types);
        selectedDomainIndex = dataAccess.getSelectedCabApiDomainIndex();

        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.dialog_radiogroup);
        LinearLayout.LayoutParams radioButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        int index = 0;
        for (String domainType : domainTypes) {
            RadioButton button = new RadioButton(getActivity());
            button.setLayoutParams(radioButtonLayoutParams);
            button.setText(domainType);
            // The tag stores the button's position in the array; the listener reads it back to
            // update the selection.
            button.setTag(index);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedDomainIndex = (Integer) buttonView.getTag();
                    }
                }
            });

            radioGroup.addView(button);

            // The listener is attached before this call, so checking fires it, but it sets the
            // same value again. If the stored index has no matching entry, no button starts
            // checked and OK saves the stored index unchanged.
            if (index == selectedDomainIndex) {
                button.setChecked(true);
            }
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(v);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dataAccess.setSelectedCabApiDomainIndex(selectedDomainIndex);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // show() both displays the dialog and returns it.
        return builder.show();
    }

}
