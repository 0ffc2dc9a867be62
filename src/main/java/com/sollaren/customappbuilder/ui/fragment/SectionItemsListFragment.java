/*
 * Lists the saved instances of one repeating section field in a form, loading them from the data
 * layer by form header id, page index and field index, and showing the first NUM_FIELDS_TO_DISPLAY
 * subfields on each row. It must be created with a FormPagerFragment as its target, and it calls
 * back into that pager to open an item, add one, check the instance limit and clear cached
 * aggregate values. A delete goes through a confirm dialog whose positive answer returns to
 * dialogPositive. An add is blocked by an alert dialog when the pager reports the limit reached.
 * refreshList reloads the rows with the same query used when the view was built.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.adapter.CustomSectionItemsListAdapter;
import com.sollaren.customappbuilder.ui.adapter.SectionItemDeleteListener;
import com.att.workforcemanager.R;

import java.util.List;

public class SectionItemsListFragment extends BaseFragment implements AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {

	public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment";

	/**
	 * Argument keys written by newInstance and read back in onCreateView.
	 */
	public static final String FORM_HEADER_ID = "form_header_id";
	public static final String SECTION_FIELD_PAGE_INDEX = "section_field_page_index";
	public static final String SECTION_FIELD_INDEX = "section_field_index";
	public static final String READ_ONLY = "read_only";

	/**
	 * Ids given to the dialogs and returned through the Listener callbacks; dialogPositive acts
	 * only on DIALOG_ID_CONFIRM_ITEM_DELETE.
	 */
	public static final int DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT = 1;
	public static final int DIALOG_ID_CONFIRM_ITEM_DELETE = 2;
	/**
	 * Used for both the field CSV query and the adapter, so the data loaded and the columns shown
	 * match.
	 */
	public static final int NUM_FIELDS_TO_DISPLAY = 3;

	private CustomSectionItemsListAdapter adapter;
	private Context context;
	private IDataAccess da;
	private FormPagerFragment mainFormPagerFragment;
	private long formHeaderId;
	private int sectionFieldPageIndex;
	private int sectionFieldIndex;
	/**
	 * Built from the form field in onCreateView and reused by refreshList, so a reload asks for
	 * the same fields.
	 */
	private String sectionFieldIndiciesCsv;
	private boolean readOnly;

	private boolean checkSectionMaxInstanceLimitAndShowError(int pageIndex, int fieldIndex) {
		// Returns true when the pager reports the section already at its maximum; an alert is
		// shown and the caller skips the add.
		boolean maxReached = mainFormPagerFragment.checkSectionMaxInstanceLimit(pageIndex, fieldIndex, null);
		if (maxReached) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(SectionItemsListFragment.DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT, R.string.section_max_item_warning, pageIndex, fieldIndex);
			// The target fragment lets the dialog report back through this class's Listener
			// methods.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
		}
		return maxReached;

	}

	public static SectionItemsListFragment newInstance(long formHeaderId, int sectionFieldPageIndex, int sectionFieldIndex, boolean readOnly) {
		SectionItemsListFragment fragment = new SectionItemsListFragment();
		Bundle args = new Bundle();
		args.putLong(FORM_HEADER_ID, formHeaderId);
		args.putInt(SECTION_FIELD_PAGE_INDEX, sectionFieldPageIndex);
		args.putInt(SECTION_FIELD_INDEX, sectionFieldIndex);
		args.putBoolean(READ_ONLY, readOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void dialogDismissed(int dialogId, long arg1, long arg2) {
	}

	@Override
	public void dialogNegative(int dialogId, Object dlgArg) {
	}

	@Override
	public void dialogPositive(int dialogId, Object dlgArg) {
		if (dialogId == DIALOG_ID_CONFIRM_ITEM_DELETE) {
			// The data layer gets position + 1 while the adapter gets the raw position, so list
			// row 0 is stored item 1; opening an item uses the same +1.
			da.deleteSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, (Integer) dlgArg + 1);
			adapter.removeItem((Integer) dlgArg);

			// Aggregate values cached for this section may change after a delete, so the pager
			// drops them.
			mainFormPagerFragment.clearSectionFormFieldAggValuesCache(sectionFieldPageIndex, sectionFieldIndex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The menu is registered only so onCreateOptionsMenu can clear any items the host added
		// while this list is shown.
		setHasOptionsMenu(true);
		this.da = DataAccess.getInstance();
		Fragment f = getTargetFragment();
		// Every action below calls back into the pager, so creation fails at once without a
		// FormPagerFragment target.
		if (f != null && f instanceof FormPagerFragment) {
			mainFormPagerFragment = (FormPagerFragment)f;
		} else {
			throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View viewRoot = inflater.inflate(R.layout.fragment_section_items_list, container, false);

		// getArguments is assumed non-null, so this fragment has to be built through newInstance.
		Bundle b = getArguments();
		formHeaderId = b.getLong(FORM_HEADER_ID);
		sectionFieldPageIndex = b.getInt(SECTION_FIELD_PAGE_INDEX);
		sectionFieldIndex = b.getInt(SECTION_FIELD_INDEX);
		readOnly = b.getBoolean(READ_ONLY, false);

		// The field definition supplies both the CSV of fields to load and the section's field
		// list the adapter uses for the rows.
		FormField formField = mainFormPagerFragment.getForm().findFormField(sectionFieldPageIndex, sectionFieldIndex);
		sectionFieldIndiciesCsv = formField.getSectionFieldIndiciesCsv(NUM_FIELDS_TO_DISPLAY);
		List<FormData> itemsList = da.getSectionFormItems(
				formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldIndiciesCsv);
		adapter = new CustomSectionItemsListAdapter(
				context, formField.getSection().getFields(), 
				itemsList, NUM_FIELDS_TO_DISPLAY, readOnly, new SectionItemDeleteListener() {
					@Override
					public void onItemDeleted(int position) {
						// The row position travels as the dialog argument and comes back as dlgArg
						// in dialogPositive.
						ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(SectionItemsListFragment.DIALOG_ID_CONFIRM_ITEM_DELETE, R.string.section_item_delete_confirm, Integer.valueOf(position));
						dialog.setTargetFragment(SectionItemsListFragment.this, 0);
						dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");

					}
				});

		ListView lv = (ListView)viewRoot.findViewById(R.id.section_items_list_listview);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Pops this list first, then asks the pager to open the chosen item as number
				// position + 1, passing the same fragment manager.
				getFragmentManager().popBackStack();
				mainFormPagerFragment.sectionItemsListFragmentItemSelected(sectionFieldPageIndex, sectionFieldIndex, position + 1, readOnly, getFragmentManager());		
			}
		});
		Button closeButton = (Button)viewRoot.findViewById(R.id.section_items_list_button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		Button addButton = (Button) viewRoot.findViewById(R.id.section_items_list_button_add);
		// In read-only mode Add is hidden; the adapter is also told readOnly.
		if (readOnly) {
			addButton.setVisibility(View.GONE);
		} else {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the list and adds only when the limit check passes; otherwise the
					// list stays open under the alert.
					if (!checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex)) {
						getFragmentManager().popBackStack();
						mainFormPagerFragment.sectionItemsListFragmentAdd(sectionFieldPageIndex, sectionFieldIndex, getFragmentManager());
					}
				}
			});
		}
		return viewRoot;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing before onCreateView has built the adapter.
	 */
	public void refreshList() {
		if (adapter != null) {
			List<FormData> itemsList = da.getSectionFormItems(
					formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldIndiciesCsv);
			adapter.setItems(itemsList);
		}
	}
}
