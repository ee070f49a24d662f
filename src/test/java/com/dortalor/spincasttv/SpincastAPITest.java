package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import apphost.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: the appbundle payload lands in the tables; a later one upserts and prunes. */
@RunWith(RobolectricTestRunner.class)
public class SpincastAPITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SpincastDatabaseHelper db = new SpincastDatabaseHelper(context);

    private static String video(String id, String assets) {
        return "{'id':'" + id + "','title':'Title " + id + "','subtitle':'Sub " + id + "','horizontal_screen_image_storage_id_string':'"
                + id + "_video_thumb.jpg','updated_at':'2026-12-0" + id.length() + "'" + (assets == null ? "" : ",'assets':[" + assets + "]") + "}";
    }

    private static String payload(String channels, String newVideos, String categoryOneAssets) {
        return ("{'channels':{'cdn_url_prefix':'http://cdn/','data':[" + channels + "]},"
                + "'listnew':{'cdn_url_prefix':'http://cdn/','data':[" + newVideos + "]},"
                + "'listpopular':{'cdn_url_prefix':'http://cdn/','data':[]},"
                + "'categories':{'cdn_url_prefix':'http://cdn/','data':["
                + "{'id':'catone','title':'Zebras','listing_sequence_priority':1,'assets':[" + categoryOneAssets + "]},"
                + "{'id':'cattwo','title':'Empty','listing_sequence_priority':2,'assets':[]}]}}").replace('\'', '"');
    }

    private void sync(String payload) {
        SpincastAPI.payloadLoaded = false;
        new SpincastAPI.PayloadTask(context).execute(payload);
        assertTrue(AndroidHost.runUntil(() -> SpincastAPI.payloadLoaded, 10000));
    }

    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    @Test
    public void payloadIsStoredThenUpsertedAndPruned() {
        sync(payload(video("chA", "{'id':'liveA'}") + "," + video("chBB", "{'id':'liveB'}") + "," + video("chCCC", ""),
                video("newA", null), video("vidA", null) + "," + video("vidBB", null)));

        assertEquals(Arrays.asList("chBB", "chA"), column(db.getLiveChannelRows(), 1));
        assertEquals(Arrays.asList("liveB", "liveA"), column(db.getLiveChannelRows(), 5));
        assertEquals(Arrays.asList("http://cdn/thumb/newA_video_400x225_thumb.jpg"), column(db.getListNewRows(), 4));
        assertEquals(1, db.getMenuCategories().size());
        assertEquals(Arrays.asList("Title vidA", "Title vidBB"), column(db.getVideosByCategory("catone"), 6));

        sync(payload(video("chA", "{'id':'liveA'}"), video("newA", null), video("vidBB", null)));

        assertEquals(Arrays.asList("chA"), column(db.getLiveChannelRows(), 1));
        assertEquals(Arrays.asList("Title vidBB"), column(db.getVideosByCategory("catone"), 6));
        assertEquals("catone", db.getMenuCategories().get(0)[0]);
    }
}
