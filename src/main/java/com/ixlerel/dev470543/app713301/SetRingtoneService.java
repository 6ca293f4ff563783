/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, the asset
 * folder and the ringtone type from PREFIX-named extras, builds the media store columns, then
 * copies the bytes through open() and copy() into a media store entry. From Android Q the media
 * store creates the file under a relative path. Before Q the file is written directly and its path
 * is then registered. The ERROR answer is prepared first and is replaced only after
 * setActualDefaultRingtoneUri returns, so any IOException or RuntimeException leaves ERROR to be
 * broadcast.
 */
package com.ixlerel.dev470543.app713301;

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
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound: it
 * copies the track, an asset, a file the audio cache has downloaded or a remote file, under its own
 * file name to the matching public folder, registers the copy with the media store and sets it as
 * the default. A live stream has no file to copy. It answers with a
 * local broadcast: RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix for the extra keys and the broadcast actions, for example PREFIX + "ERROR".
     * Receivers must match this exact text.
     */
    private static final String PREFIX = "com.ixlerel.dev470543.app713301.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE. Any value other than notification or alarm
        // also lands in the ringtones folder through publicFolder, but then none of the three IS_
        // flags below is true.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "ERROR");
        try {
            if (item == null) throw new IOException("No track");
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) name = URLUtil.guessFileName(item.uri, null, null);
            // The MIME type comes from the name's extension. An unknown or missing extension
            // leaves it null, and audio/mpeg is stored instead.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For each of the three known types exactly one flag is true, which marks the entry
            // for the one use chosen.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type));
                // The insert must come before the copy, because its URI is what openOutputStream
                // writes to.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("The media store did not take " + name);
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                // FileOutputStream truncates an existing file, so a file with the same name in
                // that folder is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(publicFolder(type)), name);
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                // DATA gives the media store the path of the file that is already written.
                // getContentUriForPath picks the internal or the external table from that path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) throw new IOException("The media store did not take " + target);
            }
            // This runs only after both the copy and the insert have succeeded. Reaching the next
            // line is what turns the answer into RINGTONE_SET, with the type attached.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // Exceptions are only printed. The receiver learns of a failure solely through the
            // ERROR action, which carries no extras.
            e.printStackTrace();
        }
        // Every category on an intent must appear in a receiver's filter, so receivers of this
        // answer must list CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // try-with-resources closes both streams even when a read or write throws. The output
        // stream passed in is owned and closed here.
        try (InputStream in = open(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1. A read can return fewer bytes than the
            // buffer holds, so only n bytes are written each time.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    /** An asset, the audio cache's file of a downloaded track, or the remote file itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder extra when one is given: folder "tones" with
            // uri "bell.mp3" opens "tones/bell.mp3". A null or empty folder opens the uri at the
            // assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Live items are refused before any cache or network lookup, so their stream is never
        // opened.
        if (item.type.isLive()) throw new IOException(item.uri + " is a live stream");
        // Only the map kept under "audio_cache.dat" is consulted. If that map is null, the track
        // is fetched from the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached path is used only if the map marks the key as cached and the file still
        // exists. If either check fails, the code falls through to the remote URL.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // new URL throws MalformedURLException, an IOException, for a uri with no known scheme,
        // and that ends in the ERROR broadcast.
        URLConnection connection = new URL(item.uri).openConnection();
        // Connecting waits at most 15 s and each read waits at most 30 s. A timeout throws
        // SocketTimeoutException, an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /**
     * Maps the type to a standard Environment folder name. The name is used as RELATIVE_PATH on Q
     * and as the public directory before Q. Unknown types go to the ringtones folder.
     */
    private static String publicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
