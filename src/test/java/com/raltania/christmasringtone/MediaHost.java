/*
 * Prepares Robolectric's MediaPlayer and drives the app into its screens for the tests. startMain
 * registers a duration for every R.raw clip, measured by clipMillis, and only then builds
 * MainActivity through its full lifecycle. openRing reuses startMain, taps a list row and builds
 * MyRingInfo from the Intent that tap recorded.
 */
package com.raltania.christmasringtone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.raltania.christmasringtone.ringinfo.MyRingInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The Android host's part for media: Robolectric's MediaPlayer reads no file, so each raw clip's
 * length is read from the clip itself and handed to it, as a device's decoder would find it.
 */
public final class MediaHost {

    public static int clipMillis(int rawId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AudioSystem may need mark and reset to probe the stream with several readers, which a
        // raw resource stream need not support, hence the BufferedInputStream.
        try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(rawId))) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            // Frames times 1000 over frames per second, done in long so the product cannot
            // overflow before dividing; for example 88200 frames at 44100 frames/s gives 2000 ms.
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        }
    }

    /** Starts MainActivity as the launcher would, once the clips' lengths are known. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (Field clip : R.raw.class.getFields()) {
            int rawId = clip.getInt(null);
            // The key is the android.resource URI built from the clip's id, and the second
            // MediaInfo argument 0 is the preparation delay, so preparing completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + packageName + "/" + rawId),
                    new ShadowMediaPlayer.MediaInfo(clipMillis(rawId), 0));
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the detail screen as a tap on the list's row at position does. */
    public static ActivityController<MyRingInfo> openRing(int position) throws Exception {
        MainActivity main = startMain().get();
        ListView list = (ListView) main.findViewById(R.id.myring_list);
        // The click goes through the list's item listener, which starts MyRingInfo;
        // getNextStartedActivity below returns that recorded Intent.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Glide keeps one instance for the whole JVM, bound to an earlier test's host.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        return Robolectric.buildActivity(MyRingInfo.class, shadowOf(main).getNextStartedActivity()).setup();
    }
}
