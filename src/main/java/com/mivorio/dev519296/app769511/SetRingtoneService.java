package com.mivorio.dev519296.app769511;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.net.URL;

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
        String dirName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                dirName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // Assets are read from the playlist's folder, plain paths as files, web links over the
        // network and anything else (content:, file:) through the content resolver.
        String scheme = Uri.parse(item.uri).getScheme();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (scheme == null) {
            in = new FileInputStream(item.uri);
        } else if (scheme.startsWith("http")) {
            in = new URL(item.uri).openStream();
        } else {
            in = getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mime != null) ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // A second install of the same file replaces its earlier media store row.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
