/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the track's source, then
 * makes a media store audio row for the chosen sound type. It copies the bytes in and makes that
 * row the system default for the type. It reports back with a single local broadcast. The outcome
 * always arrives as that broadcast, never as an exception, and it always carries RINGTONE_TYPE so
 * receivers can tell which request it answers.
 */
package fine.radio.dancehall;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's file to the sounds folder of RINGTONE_TYPE, registers it with the media store
 * and sets it as the ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    } // SetRingtoneService

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("fine.radio.dancehall.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("fine.radio.dancehall.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra("fine.radio.dancehall.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The intent starts as the success action; the catch only swaps its action, so one intent
        // serves both outcomes.
        Intent result = new Intent("fine.radio.dancehall.SetRingtoneService.RINGTONE_SET");
        try {
            // The source is opened before any media store row exists, so an unreadable track fails
            // before anything is written.
            InputStream in = open(item, folder);
            // Any type other than alarm or notification lands in the ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last segment, so a track at a path ending in /bell.mp3 is
            // saved as bell.mp3; with no segment the name is "sound", and a missing title falls
            // back to the segment.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : "sound");
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Only the flag of the chosen type is true, and IS_MUSIC is false, so the file is
            // listed among that kind of sound and not among music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the sounds folder and hands it to be written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(sound);
            } else {
                // Before Q the file is written straight into the public folder, and DATA records
                // its absolute path so the media store row points at it; mkdirs is not checked, so
                // an existing folder passes.
                File sounds = Environment.getExternalStoragePublicDirectory(dir);
                sounds.mkdirs();
                File target = new File(sounds, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // getContentUriForPath picks the audio table for the file's path.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            copy(in, out);
            // The default is set only after copy returns, so a failed copy never becomes the
            // system sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra("fine.radio.dancehall.SetRingtoneService.RINGTONE_URI", String.valueOf(sound));
        } catch (IOException | RuntimeException e) {
            result.setAction("fine.radio.dancehall.SetRingtoneService.ERROR");
            result.putExtra("fine.radio.dancehall.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The category and the type are added on both paths, after the try, so success and error
        // intents look alike apart from the action.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("fine.radio.dancehall.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    } // onHandleIntent

    /**
     * An asset is looked up under the folder when one is given, so folder "tones" and uri
     * "bell.mp3" open asset "tones/bell.mp3". A web URI is streamed over the network. Anything
     * else is read as a local file from the URI's path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasWebUri()) return new URL(item.uri).openStream();
        return new FileInputStream(Uri.parse(item.uri).getPath());
    } // open

    /**
     * Moves 8 KB chunks until read returns -1, then closes both streams in finally, whether or not
     * the copy fails, so callers do not close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    } // copy

} // SetRingtoneService
