/*
 * Checks SetRingtoneService from the outside. It is started, either by the screen or by an intent
 * carrying an item, a folder and a sound type, and it answers with local broadcasts whose actions
 * begin with PREFIX. A receiver registered before each test records each reply's action without
 * the prefix, in order of arrival, so a test can compare the whole list. On success the bundled
 * asset must end up copied to the shared folder of its type, registered in the media store and set
 * as that type's default. A live stream or a missing file must reply ERROR and leave the default
 * unset.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** SetRingtoneService: installs an item's audio as the default ringtone, notification or alarm. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same prefix names the intent extras and the reply actions.
     */
    private static final String PREFIX = "com.mivorio.dev519296.app769511.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        // External storage is reported as mounted so the service can write to the shared folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches an intent only if it holds every category the intent carries, so
        // DEFAULT is listed for replies that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix after PREFIX is kept, such as RINGTONE_SET or ERROR.
                SetRingtoneServiceTest.this.replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        this.host.stop();
    }

    @Test
    public void bundledAssetBecomesTheDefaultOfEachType() throws Exception {
        // The screen's private setItemAsSound is called by reflection for row 2, once per type.
        // Reply i belongs to call i.
        Radio247801 activity = this.host.launch(Radio247801.class).get();
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            // The intent the screen builds for row 2, the bundled asset.
            ReflectionHelpers.callInstanceMethod(activity, "setItemAsSound",
                    ClassParameter.from(int.class, 2), ClassParameter.from(int.class, types[i]));
            this.host.settle();
            assertEquals("RINGTONE_SET", this.replies.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.app, types[i]);
            // The new default must be a row under the external audio content URI.
            assertTrue(String.valueOf(sound), String.valueOf(sound).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            // Registered with the media store as a copy in the shared folder of its type.
            try (Cursor row = this.app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                row.moveToFirst();
                File copy = new File(row.getString(0));
                // The DATA column gives the file's path. Its parent must be the shared folder for
                // this type, and its length must equal the asset's length in the source tree.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertEquals(new File("src/main/assets/Radio247801/welcome.wav").length(), copy.length());
            }
        }
    }

    @Test
    public void liveStreamOrMissingFileRepliesError() throws Exception {
        // One item points at a live URL on port 1, the other at a file URI that does not exist.
        // Both ask for a notification sound.
        AudioItem[] items = { new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Source.LIVE),
                new AudioItem(Uri.fromFile(new File("/no/such/file.mp3")).toString(), "Gone", "", AudioItem.Source.REMOTE) };
        for (AudioItem item : items) {
            this.app.startService(new Intent(this.app, SetRingtoneService.class)
                    .putExtra(PREFIX + "AUDIO_ITEM", item)
                    .putExtra(PREFIX + "AUDIO_FOLDER", "Radio247801")
                    .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
            this.host.settle();
        }
        // Both attempts reply ERROR, and no default notification sound gets set.
        assertEquals(List.of("ERROR", "ERROR"), this.replies);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
