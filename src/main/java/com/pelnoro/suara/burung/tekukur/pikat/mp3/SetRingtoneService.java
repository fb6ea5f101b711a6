/*
 * Runs on IntentService's single worker thread, which handles one intent at a time. onHandleIntent
 * maps the RingtoneManager type to a public directory and a MediaStore flag. saveAudio then copies
 * the audio and calls registerAudio to find or create the MediaStore entry, and the entry's URI
 * becomes the default sound. From Android 10 the entry is made first and the audio is written
 * through it; before that the file is written first and the entry is found by its path. Each
 * intent ends in exactly one broadcast, RINGTONE_SET or ERROR.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item's audio (an asset or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, registers it with MediaStore and makes it the default sound of
 * that type. Replies with the RINGTONE_SET broadcast, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.AUDIO_FOLDER");
        // A missing type reads as -1, which matches no case and ends in the "Invalid type: -1"
        // error before anything is copied.
        int ringtoneType = intent.getIntExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.RINGTONE_TYPE", -1);

        // The public folder, the MediaStore flag and the name used in the error message follow
        // the RingtoneManager type.
        String directoryType;
        String flagColumn;
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                broadcastError("Invalid type: " + ringtoneType);
                return;
        }

        try {
            // Security and other runtime exceptions from storage, MediaStore or the settings are
            // failed steps too, so they end in the ERROR broadcast as well.
            Uri ringtoneUri = saveAudio(audioItem, folder, directoryType, flagColumn);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

            Intent broadcast = new Intent();
            broadcast.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.RINGTONE_SET");
            // Every category on a broadcast must be listed in a receiver's IntentFilter, so
            // receivers of this action have to declare CATEGORY_DEFAULT.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(broadcast);
        } catch (Exception e) {
            e.printStackTrace();
            // This error text is localized and names the type chosen in the switch, unlike the
            // invalid-type message.
            broadcastError(getString(R.string.unable_to_set_sound, getString(typeNameResId)));
        }
    }

    /**
     * Copies the item's audio into the public directory of the type under the item's file name
     * and registers it with MediaStore as a sound of the flagged type under the item's title,
     * reusing the entry that already holds that file, and returns the entry's URI. An asset is
     * read from the folder when one is given, like the playlist does.
     */
    private Uri saveAudio(AudioItem audioItem, String folder, String directoryType, String flagColumn) throws IOException {
        String fileName;
        InputStream in;
        if (audioItem.isAsset()) {
            // The file name is the last part of the asset path, so "calls/tekukur.mp3" is saved as
            // "tekukur.mp3".
            fileName = new File(audioItem.uri).getName();
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri);
        } else if (audioItem.isDownloadable()) {
            // A URL with no path segment gives a null name, which is rejected below after the
            // stream is already open.
            fileName = Uri.parse(audioItem.uri).getLastPathSegment();
            in = new URL(audioItem.uri).openStream();
        } else {
            // A live stream has no end, so it cannot be copied.
            throw new IOException("Cannot copy " + audioItem.uri);
        }

        // The finally closes the input on every path, including a rejected name or a failed write.
        try {
            if (fileName == null || fileName.length() == 0) {
                throw new IOException("No file name in " + audioItem.uri);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            // Only this type's flag is written; the other IS_ flags are not in the values.
            values.put(flagColumn, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 an app places a file in a public folder only through MediaStore:
                // the entry names the folder and the file, and the audio is written through it.
                String relativePath = directoryType + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Matching on folder and display name lets a second call with the same file reuse
                // its entry instead of adding another.
                Uri result = registerAudio(values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, fileName});
                // Mode "wt" truncates, so a shorter file written over an existing entry keeps none
                // of the old bytes.
                try (OutputStream out = getContentResolver().openOutputStream(result, "wt")) {
                    if (out == null) {
                        throw new IOException("Cannot write " + result);
                    }
                    copy(in, out);
                }
                return result;
            }

            // mkdirs returns false when the directory already exists; a missing one fails below.
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            directory.mkdirs();
            File file = new File(directory, fileName);
            // An existing file with the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            String path = file.getAbsolutePath();
            // The path is both stored in the entry and used to find an existing one.
            values.put(MediaStore.MediaColumns.DATA, path);
            return registerAudio(values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } finally {
            in.close();
        }
    }

    /**
     * Updates the MediaStore entry the selection finds with the values, or inserts a new one, and
     * returns the entry's URI.
     */
    private Uri registerAudio(ContentValues values, String selection, String[] selectionArgs) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri result = null;
        // Only _ID is read, and when several entries match, the first one is used.
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The entry's URI is the collection URI with the row id appended.
                    result = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        // An update rewrites only the columns in values: the title, the MIME type, this type's
        // flag, and either the name and folder or the path.
        if (result != null) {
            // The other sound flags of the entry are kept, so one file can serve several types.
            resolver.update(result, values, null, null);
        } else {
            result = resolver.insert(contentUri, values);
            if (result == null) {
                // The last selection argument is the file name on Android 10 and later and the
                // full path before that, so the message names the file either way.
                throw new IOException("MediaStore did not register " + selectionArgs[selectionArgs.length - 1]);
            }
        }
        return result;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1. Neither stream is closed here, because the callers own
        // them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The MIME type of the file's extension, or audio/* when the extension is unknown.
     */
    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot != -1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the message from this extra.
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
