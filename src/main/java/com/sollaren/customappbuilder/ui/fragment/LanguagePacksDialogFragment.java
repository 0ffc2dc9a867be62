/*
 * Shows a dialog that lists the supported languages and reports the one the user saves to the
 * hosting activity. newInstance puts the current culture code in the arguments. onCreateView pairs
 * the language-name and culture resource arrays by index into LanguageItems, shows the name of the
 * current language and fills the list. Tapping a row records that item and highlights it in the
 * adapter. Save dismisses the dialog and passes the item to onLanguagePackSelected, while Cancel
 * only dismisses. onAttach must run before Save is pressed, since it sets the activity interface
 * that Save calls.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePacksDialogFragment extends BaseDialogFragment {

    public static final String LANGUAGE_PACKS_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment";
    private static final String SELECTED_CULTURE = "selected_culture";
    private static final Logger Log = LoggerFactory.getLogger(LanguagePacksDialogFragment.class);
    private Activity activity;
    private ListView listView;

    private LanguageItem selectedLanguageItem;

    private MainActivityInterface fragmentInterface;

    /**
     * The culture code is stored in the arguments bundle, so the dialog can rebuild it after
     * recreation. A null or empty value leaves the current-language label unset.
     */
    public static LanguagePacksDialogFragment newInstance(final String selectedCulture) {
        final LanguagePacksDialogFragment languagePacksDialogFragment = new LanguagePacksDialogFragment();
        final Bundle args = new Bundle();
        args.putString(SELECTED_CULTURE, selectedCulture);
        languagePacksDialogFragment.setArguments(args);
        return languagePacksDialogFragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityInterface.
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_language_packs, null, false);
        listView = view.findViewById(R.id.language_packs_list);

        // The title feature is requested while the view is built, before the dialog shows its
        // content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final TextView textValue = view.findViewById(R.id.language_packs_value);

        final String selectedCulture = getArguments().getString(SELECTED_CULTURE);

        // The two arrays are paired by position, so name k goes with culture k. The cultures array
        // therefore needs at least as many entries as the names array.
        final String[] names = getResources().getStringArray(R.array.supported_languages);
        final String[] cultures = getResources().getStringArray(R.array.supported_cultures);
        List<LanguageItem> items = new ArrayList<>();
        int i = 0;
        for (final String name : names) {
            final LanguageItem languageItem = new LanguageItem(name, cultures[i++]);
            items.add(languageItem);

            // A match only sets the label. selectedLanguageItem stays null until the user taps a
            // row, so pressing Save without a tap shows the toast even when the current language
            // is in the list.
            if (!TextUtils.isEmpty(selectedCulture) && languageItem.getCulture().equals(selectedCulture)) {
                textValue.setText(languageItem.getName());
            }
        }
        final CustomSimpleListAdapter adapter = new CustomSimpleListAdapter<LanguageItem>(getActivity(), items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item is read back from the adapter by its clicked position, and
                // setSelectedIndex gives that row its highlight.
                selectedLanguageItem = (LanguageItem) adapter.getItem(position);
                adapter.setSelectedIndex(position);
            }

        });

        final Button cancelButton = view.findViewById(R.id.language_packs_list_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        final Button saveButton = view.findViewById(R.id.language_packs_list_button_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectedLanguageItem != null) {
                    dismiss();
                    fragmentInterface.onLanguagePackSelected(selectedLanguageItem);
                } else {
                    final Context context = getActivity();
                    Toast.makeText(context, R.string.no_language_selected, Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
