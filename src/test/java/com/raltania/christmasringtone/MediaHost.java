package com.raltania.christmasringtone;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The Android host's part for media: Robolectric's MediaPlayer reads no file, so each raw clip's
 * length is read from the clip itself and handed to it, as a device's decoder would find it.
 */
public final class MediaHost {

    public static int clipMillis(int rawId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(rawId))) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        }
    }

    /** Starts MainActivity as the launcher would, once the clips' lengths are known. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (Field clip : R.raw.class.getFields()) {
            int rawId = clip.getInt(null);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + packageName + "/" + rawId),
                    new ShadowMediaPlayer.MediaInfo(clipMillis(rawId), 0));
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
