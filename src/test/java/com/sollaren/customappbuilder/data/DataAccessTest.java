/*
 * Checks DataAccess through its interface under Robolectric. logIn installs the key store
 * provider, saves a Setup parsed from JSON so that the user's database opens, and returns the
 * singleton. The first test saves a draft and a startup event, disposes the instance and fetches a
 * new one, then checks that the database reopened with the draft, the entity counter and the
 * queued event. The second test drives repeating-section items through saveSectionFormItem, where
 * index -1 appends, items are numbered from 1, and an empty FormData at an index clears that item.
 */
package com.sollaren.customappbuilder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TransportItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import hoststubs.AndroidKeyStoreProvider;

/**
 * The data job: the login's setup opens the user's database, a form draft and a transport item are saved in it,
 * and after a restart DataAccess reopens the logged-in user's database and reads both back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    @Test
    public void userDatabaseKeepsDraftAndTransportItemAcrossRestart() {
        IDataAccess da = logIn();

        FormData draft = new FormData();
        draft.setCompanyModuleId(7);
        // The header id comes from the entity counter, which starts at the setup's CounterBase, so
        // this draft gets 500. That is why it is later looked up as form 500.
        draft.setFormHeaderId(da.getNewEntityId());
        draft.setModuleVersion("3");
        FormFieldData field = new FormFieldData(0, 2);
        field.setValue("north gate");
        draft.getFieldValues().add(field);
        da.saveFormData("Site inspection", draft, false);
        da.submitEventData(EventData.createAppStartupEvent(null), false);

        // After dispose, getInstance builds a new instance, which must find and open the logged-in
        // user's database without another saveSetup call.
        da.dispose();
        IDataAccess restarted = DataAccess.getInstance();
        assertTrue("the logged-in user's database is reopened", restarted.isUserDatabaseOpen());

        // The 7 is the company module id set on the draft above.
        List<SavedFormDataItem> drafts = restarted.getSavedFormDataList(7, false);
        assertEquals(1, drafts.size());
        assertEquals(500, drafts.get(0).getFormId());
        assertEquals("3", drafts.get(0).getVersion());
        FormData saved = restarted.getSavedFormData(500);
        assertEquals("north gate", saved.findFieldValue(0, 2).getValue());
        // Id 500 was used before the restart, so the counter survived dispose if it now hands out
        // 501.
        assertEquals(501, restarted.getNewEntityId());

        TransportItem next = restarted.getNextTransport(ApplicationProvider.getApplicationContext(), new int[] {2}, 0);
        assertEquals(11, next.getDataType());
        // The queued startup event comes back as a JSON array of event objects, checked only by
        // its opening and its EventType key.
        String events = String.valueOf(next.getData());
        assertTrue(events, events.startsWith("[{") && events.contains("\"EventType\":" + EventData.EVENT_TYPE_APP_STARTUP));
    }

    /** Repeating sections: items are counted and aggregated per section; clearing one removes it and renumbers the rest. */
    @Test
    public void repeatingSectionItemsAreCountedSummedAndRenumbered() {
        IDataAccess da = logIn();
        // Two numeric items, 3 as a BigInteger and 2.5 as a BigDecimal, are numbered 1 and 2. The
        // empty FormData appended after them is not counted, so the count is 2.
        da.saveSectionFormItem(500, 1, 4, -1, sectionItem(new BigInteger("3")));
        da.saveSectionFormItem(500, 1, 4, -1, sectionItem(new BigDecimal("2.5")));
        da.saveSectionFormItem(500, 1, 4, -1, new FormData());
        assertEquals(2, da.getSectionFormItemsCount(500, 1, 4));
        // The sum mixes both number kinds: 3 + 2.5 comes back as the BigDecimal 5.5.
        assertEquals(new BigDecimal("5.5"),
                da.getSectionFormAggregateValue(500, 1, 4, 0, IDataAccess.SECTION_FORM_AGGREGATE_TYPE_SUM));

        // Clearing item 1 removes the 3. The 2.5 moves up from item 2 to item 1, as the next two
        // checks show.
        da.saveSectionFormItem(500, 1, 4, 1, new FormData());
        assertEquals(1, da.getSectionFormItemsCount(500, 1, 4));
        assertEquals(new BigDecimal("2.5"), da.getSectionFormItem(500, 1, 4, 1).findFieldValue(1, 0).getValue());

        // over a text field, Max and Min compare the texts
        da.saveSectionFormItem(500, 1, 5, -1, sectionItem("pear"));
        // Section 5 holds text values. Under string order, "pear" is greater than "apple".
        da.saveSectionFormItem(500, 1, 5, -1, sectionItem("apple"));
        assertEquals("pear", da.getSectionFormAggregateValue(500, 1, 5, 0, IDataAccess.SECTION_FORM_AGGREGATE_TYPE_MAX));
        assertEquals("apple", da.getSectionFormAggregateValue(500, 1, 5, 0, IDataAccess.SECTION_FORM_AGGREGATE_TYPE_MIN));
    }

    /**
     * Installs the host key store provider before DataAccess is first used. CounterBase 500 sets
     * the first entity id the tests rely on.
     */
    private static IDataAccess logIn() {
        AndroidKeyStoreProvider.install();
        IDataAccess da = DataAccess.getInstance();
        da.saveSetup(BaseModel.fromJson("{\"UserId\":\"4711\",\"CompanyName\":\"Acme\",\"Layout\":\"Grid\","
                + "\"CounterBase\":500,\"CounterMax\":1000}", Setup.class));
        assertTrue(da.isUserDatabaseOpen());
        return da;
    }

    /**
     * Puts any value, number or text, into field (1, 0) of a new item. The aggregate and
     * findFieldValue calls read that same field.
     */
    private static FormData sectionItem(Object value) {
        FormData item = new FormData();
        FormFieldData field = new FormFieldData(1, 0);
        field.setValue(value);
        item.getFieldValues().add(field);
        return item;
    }
}
