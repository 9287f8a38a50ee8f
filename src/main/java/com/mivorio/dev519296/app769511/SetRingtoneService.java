package com.mivorio.dev519296.app769511;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an AudioItem's audio into the shared Ringtones, Notifications or Alarms folder, registers
 * it with the media store and makes it the default sound of that type. Replies RINGTONE_SET or
 * ERROR by local broadcast, carrying the request's extras.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev519296.app769511.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev519296.app769511.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev519296.app769511.SetRingtoneService.RINGTONE_TYPE", 0);
        boolean done = false;
        // Live streams have no file to install.
        if ((item != null) && (item.isPlayable()) && (! item.source.isLive())) {
            try {
                done = this.install(item, folder, type);
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        Intent reply = new Intent(done ? "com.mivorio.dev519296.app769511.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev519296.app769511.SetRingtoneService.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean install(AudioItem item, String folder, int type) throws IOException {
        String dirName = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : null;
        if (dirName == null) {
            return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mime != null) ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the media store places the file in the shared folder and opens it for
        // writing; before, the app writes the file there and registers its path.
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // Assets are read from the playlist's folder, plain paths as files and anything else
        // (content:, file:) through the content resolver.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (Uri.parse(item.uri).getScheme() == null) {
            in = new FileInputStream(item.uri);
        } else {
            in = getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        Uri uri;
        try (InputStream input = in) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = (file != null) ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
