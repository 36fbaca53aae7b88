/*
 * Checks the ringtone list fragment inside MainActivity: the 28 rows with their names, lengths and
 * icons, the single preview player and its play icons, the Intent a row tap sends to MyRingInfo,
 * and what stopping and destroying do to the player. Every MediaPlayer Robolectric makes is
 * collected in created, and the default time zone is moved for each test and put back afterwards.
 */
package com.raltania.christmasringtone.ringinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltania.christmasringtone.MainActivity;
import com.raltania.christmasringtone.MediaHost;
import com.raltania.christmasringtone.R;
import com.raltania.christmasringtone.model.Ringtone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    ActivityController<MainActivity> controller;
    MyRingFragment fragment;
    ListView list;
    TimeZone zone = TimeZone.getDefault();
    List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // A zone half an hour off the hour, where a duration formatted as a clock time goes wrong.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Registered before startMain, so the players made while the list starts are collected
        // too.
        ShadowMediaPlayer.setCreateListener((made, shadow) -> created.add(made));
        controller = MediaHost.startMain();
        // The pager's only page, so it is the first fragment the manager holds.
        fragment = (MyRingFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        list = (ListView) controller.get().findViewById(R.id.myring_list);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    int playIcon(int position) {
        ImageView play = (ImageView) row(position).findViewById(R.id.myring_list_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheBundledClipsWithNameDurationAndIcon() throws Exception {
        assertEquals(28, list.getAdapter().getCount());
        int[] icons = {R.mipmap.b1, R.mipmap.b2, R.mipmap.b3, R.mipmap.b4, R.mipmap.b5, R.mipmap.b6};
        for (int i = 0; i < 28; i++) {
            View row = row(i);
            int seconds = MediaHost.clipMillis(fragment.ringRawIds[i]) / 1000;
            // Minutes and seconds from whole seconds with US digits; for example 75400 ms gives 75
            // s, shown as 01:15.
            String time = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
            // A clip shorter than one second would read 00:00, so the list shows 00:01 instead.
            assertEquals(time.equals("00:00") ? "00:01" : time,
                    ((TextView) row.findViewById(R.id.myring_list_time)).getText().toString());
            // Icons cycle through b1 to b6, so row 7 uses b2.
            assertEquals(icons[i % 6], shadowOf(row.findViewById(R.id.myring_list_icon).getBackground()).getCreatedFromResId());
        }
        assertEquals("Piano Xmas", ((TextView) row(0).findViewById(R.id.myring_list_name)).getText().toString());
        assertEquals("Snow Falling", ((TextView) row(27).findViewById(R.id.myring_list_name)).getText().toString());
        assertEquals("00:01", ((TextView) row(0).findViewById(R.id.myring_list_time)).getText().toString());
    }

    @Test
    public void playIconPreviewsOneClipAtATime() {
        row(2).findViewById(R.id.myring_list_play).performClick();
        MediaPlayer first = fragment.player;
        assertTrue(first.isPlaying());
        // The preview loops until it is tapped again or replaced.
        assertTrue(first.isLooping());
        assertEquals(R.raw.a3, shadowOf(first).getSourceResId());
        assertEquals(R.mipmap.gopause, playIcon(2));

        row(5).findViewById(R.id.myring_list_play).performClick();
        // A second row's preview releases the first player before making its own, so only one clip
        // plays and only one icon shows pause.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.a6, shadowOf(fragment.player).getSourceResId());
        assertTrue(fragment.player.isPlaying());
        assertEquals(R.mipmap.goplay, playIcon(2));
        assertEquals(R.mipmap.gopause, playIcon(5));

        MediaPlayer second = fragment.player;
        row(5).findViewById(R.id.myring_list_play).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Tapping the playing row again releases the player and leaves no player at all.
        assertNull(fragment.player);
        assertEquals(R.mipmap.goplay, playIcon(5));
    }

    @Test
    public void tappingARowStopsThePreviewAndOpensItsDetails() {
        row(1).findViewById(R.id.myring_list_play).performClick();
        MediaPlayer preview = fragment.player;
        list.performItemClick(row(3), 3, 0);

        // Opening the details releases the preview and clears the previewed row's selected flag.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertFalse(fragment.ringtones.get(1).isSelected());
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MyRingInfo.class.getName(), opened.getComponent().getClassName());
        // The row's Ringtone travels as the serializable extra MyRing, carrying the title, the raw
        // clip id and the background asset name.
        Ringtone ring = (Ringtone) opened.getSerializableExtra("MyRing");
        assertEquals("Cat Jingle Bells.mp3", ring.getTitle());
        assertEquals(R.raw.a4, ring.getIndex());
        assertEquals("bg4.webp", ring.getPath());

        fragment.launchRingInfo();
        // Another launchRingInfo call starts the very same Intent object, so the Intent is kept
        // and reused rather than rebuilt.
        assertSame(opened, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void stoppingClearsEveryFlagAndStopsThePreview() {
        row(0).findViewById(R.id.myring_list_play).performClick();
        MediaPlayer preview = fragment.player;
        controller.pause().stop();
        // Stopping the activity stops the preview, and every row's icon returns to play.
        assertFalse(preview.isPlaying());
        for (int i = 0; i < 28; i++) {
            assertEquals(R.mipmap.goplay, playIcon(i));
        }
    }

    @Test
    public void destroyingReleasesThePlayerThatStoppingKept() {
        // Nothing plays, so stopping keeps the player left from reading the durations.
        MediaPlayer kept = fragment.player;
        for (MediaPlayer made : created) {
            // Every other player made at start has already been released.
            assertTrue(made == kept || shadowOf(made).getState() == ShadowMediaPlayer.State.END);
        }
        controller.pause().stop();
        assertSame(kept, fragment.player);
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(kept).getState());
        assertNull(fragment.player);
    }
}
