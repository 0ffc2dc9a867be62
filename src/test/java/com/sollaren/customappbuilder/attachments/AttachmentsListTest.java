/*
 * Signs in and stores two binaries on the test server through the same two HTTP steps the app
 * uses. It then opens an order's attachments list with two records that point at those binaries.
 * It checks that both file names and their formatted sizes are shown and that tapping one asks to
 * view its blob URL. It also checks that download-all queues one download request per attachment,
 * in list order.
 */
package com.sollaren.customappbuilder.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.att.workforcemanager.R;
import com.google.gson.reflect.TypeToken;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.activity.AttachmentsListActivity;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The attachments list of an order: names and sizes, one opened, all downloaded. */
public class AttachmentsListTest extends SignInCase {

    @Test
    public void listShowsNamesAndSizesOpensOneAndQueuesAll() throws Exception {
        signInAsDanaToTheMenu();
        upload("att-photo", new byte[2048]);
        upload("att-manual", new byte[300]);
        // The records are parsed with the app's own Gson setup. Each Value's Id names an uploaded
        // binary, and its Size equals that binary's byte count, 2048 and 300.
        ArrayList<FormFieldData> attachments = FormFieldData.getFormFieldDataGson(true).fromJson("["
                + "{\"Path\":\"P:1;F:6;I:1\",\"Value\":{\"Id\":\"att-photo\",\"FileName\":\"site-photo.jpg\",\"Size\":2048,\"Notes\":\"\",\"BinaryDataType\":0}},"
                + "{\"Path\":\"P:1;F:6;I:2\",\"Value\":{\"Id\":\"att-manual\",\"FileName\":\"manual.pdf\",\"Size\":300,\"Notes\":\"\",\"BinaryDataType\":0}}]",
                new TypeToken<ArrayList<FormFieldData>>() { }.getType());

        AttachmentsListActivity.showAttachmentsListScreen(main, 7001L, CustomDateTime.nowUtc(), IDataAccess.BinaryModuleType.Order, attachments);
        AttachmentsListActivity list = openStarted(AttachmentsListActivity.class, null).get();
        await(() -> DeviceHost.visibleTexts(list).containsAll(List.of("site-photo.jpg", "manual.pdf")));
        List<String> texts = DeviceHost.visibleTexts(list);
        // 2048 bytes must appear as 2 in the kilobyte string, and 300 must appear in the byte
        // string, so choosing the wrong unit or rounding wrongly fails here.
        assertTrue(texts.toString(), texts.containsAll(List.of(list.getString(R.string.attachment_size_k, 2), list.getString(R.string.attachment_size_b, 300))));

        tap(list, "manual.pdf");
        // The one-element array lets the lambda keep the intent it polls for, because a lambda may
        // capture only effectively final locals.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("http://127.0.0.1:8099/blobs/att-manual", opened[0].getDataString());

        // The requests must be queued in list order: the photo first, then the manual.
        list.findViewById(R.id.download_all_button).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 2);
        assertEquals("http://127.0.0.1:8099/blobs/att-photo", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("http://127.0.0.1:8099/blobs/att-manual", shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
    }

    /** The binary stored on the server, uploaded as the app uploads one (upload URL, then PUT). */
    private void upload(String id, byte[] bytes) throws Exception {
        // The signed-in session's access token authorises the upload-URL request.
        String token = DataAccess.getInstance().getAccessToken();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/api/v1/form/uploadimageurl").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // The body names the one id to reserve, and a 200 answer is required before the bytes
            // are PUT.
            out.write(("{\"Ids\":[\"" + id + "\"]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8099/blobs/" + id).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(bytes);
        }
        // 201 Created means the server now holds the blob under that id, which the attachment
        // records name.
        assertEquals(201, put.getResponseCode());
    }
}
