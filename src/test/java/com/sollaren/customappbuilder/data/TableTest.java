package com.sollaren.customappbuilder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sollaren.customappbuilder.models.TransportItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Table.upgradeTable: a table written by an older version keeps its rows and the columns that version had,
 * drops the columns deleted since, and gains the new ones with their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    @Test
    public void upgradeKeepsOldColumnsDataAndDropsDeletedOnes() {
        // Opens a database named "upgrade" with a password. Its handle, from get(), takes raw SQL
        // for building the old schema.
        Database db = new Database("upgrade", "secret");
        // The transport table as version 1 wrote it, with the four columns that version 2 deleted.
        db.get().execSQL("create table transport (_id INTEGER NOT NULL,company_module_id INTEGER NOT NULL,"
                + "entity_id INTEGER,file_name TEXT,name TEXT NOT NULL,data TEXT,data_type INTEGER NOT NULL,"
                + "state INTEGER NOT NULL,status_timestamp INTEGER NOT NULL,send_url TEXT,send_url_expiration INTEGER,"
                + "status_check_url TEXT,status TEXT,status_error TEXT,preview_data TEXT,update_timestamp INTEGER,"
                + "PRIMARY KEY(_id))");
        // One row fills every version 1 column, including the four that are later dropped, so each
        // kept value can be checked after the copy.
        db.get().execSQL("insert into transport values (12,7,500,'f.jpg','Form','{\"a\":1}',1,3,1000,"
                + "'http://127.0.0.1/send',2000,'http://127.0.0.1/check','Sent',null,'<p/>',1500)");
        // Marking the table as version 1 is what makes the constructor treat it as old and run the
        // upgrade.
        db.setTableVersion(TransportTable.TABLE_NAME, 1);

        TransportTable table = new TransportTable(db);

        // After the upgrade the stored table version is 5.
        assertEquals(5, db.getTableVersion(TransportTable.TABLE_NAME));
        TransportItem item = table.getById(12);
        assertEquals(7, item.getCompanyModuleId());
        assertEquals(500, item.getEntityId());
        assertEquals("Form", item.getName());
        assertEquals("{\"a\":1}", item.getData());
        assertEquals(3, item.getState());
        // The old status_timestamp value, 1000, is read back as the state timestamp.
        assertEquals(1000, item.getStateTimestamp().getMillis());
        assertEquals("http://127.0.0.1/check", item.getStatusCheckUrl());
        // state_count did not exist in version 1, so the row gets its default, 0.
        assertEquals(0, item.getStateCount());

        List<String> columns = new ArrayList<>();
        try (Cursor info = db.get().rawQuery("pragma table_info(transport)", null)) {
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndex("name")));
            }
        }
        assertTrue(columns.containsAll(List.of("tag", "binary_data_type", "wait_mask", "state_count")));
        for (String deleted : new String[] {"status", "status_error", "preview_data", "update_timestamp"}) {
            assertFalse(deleted, columns.contains(deleted));
        }
        // The upgraded _id still hands out new row ids.
        assertEquals(13, table.submitData("Event", 0L, 0L, "[]", 11, 2, 3000L, null, -1, 0L));
    }
}
