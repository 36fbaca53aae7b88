/*
 * Checks the detail screen of the last list row, Snow Falling with clip a28, as MediaHost.openRing
 * builds it. The tests cover the shown name and length, the background and ad overlay, the play
 * toggle, the setting panel and back handling, the sleep timer, and pauses from a call or the
 * lifecycle. The helpers read which resource a view's image or background came from, advance the
 * main looper's clock, and set the sleep timer through its TimePickerDialog.
 */
package com.raltania.christmasringtone.ringinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltania.christmasringtone.MediaHost;
import com.raltania.christmasringtone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    ActivityController<MyRingInfo> controller;
    MyRingInfo screen;

    @Before
    public void openTappedRow() throws Exception {
        // Row 27 is the last of the 28 rows.
        controller = MediaHost.openRing(27);
        screen = controller.get();
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    int imageOf(int id) {
        // The shadow drawable records the resource id it was made from, so icon changes are
        // checked by id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    int backgroundOf(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    void idle(long millis) {
        // Runs every main-looper task due within this span of looper time, which is how timers and
        // delayed posts fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void pickTime(int hour, int minute, int button) {
        view(R.id.myring_info_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set before the button press, so the dialog's listener receives this hour and
        // minute.
        picker.updateTime(hour, minute);
        picker.getButton(button).performClick();
    }

    @Test
    public void opensWithNameDurationBackgroundAndTheAdOverlay() throws Exception {
        assertEquals("Snow Falling", ((TextView) view(R.id.myring_info_name)).getText().toString());
        int seconds = MediaHost.clipMillis(R.raw.a28) / 1000;
        // Whole seconds after truncation, so a 12700 ms clip shows 00:12; the fixed 00 minutes
        // only match a clip under a minute.
        assertEquals(String.format("00:%02d", seconds), ((TextView) view(R.id.myring_info_time)).getText().toString());

        assertEquals(View.VISIBLE, view(R.id.ll_Ad_Progress).getVisibility());
        // Glide decodes assets/bg4.webp on its own threads, then posts to the main looper.
        ImageView background = (ImageView) view(R.id.ring_info_bg);
        // Polls at most 500 times 10 ms, about five seconds of real time, idling the looper each
        // round so Glide's posted result gets delivered.
        for (int i = 0; i < 500 && background.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(background.getDrawable());

        // The ad stand-in answers with an error at once; the overlay hides 2 s after it, well
        // before the 5 s fallback.
        idle(2000);
        assertEquals(View.GONE, view(R.id.ll_Ad_Progress).getVisibility());
    }

    @Test
    public void playButtonPlaysAndPausesTheClip() {
        // The first tap starts the screen's own clip and the second pauses it, with the icon
        // following the state.
        view(R.id.myring_info_play).performClick();
        assertTrue(screen.player.isPlaying());
        assertEquals(R.raw.a28, shadowOf(screen.player).getSourceResId());
        assertEquals(R.mipmap.gopause, imageOf(R.id.myring_info_play));

        view(R.id.myring_info_play).performClick();
        assertFalse(screen.player.isPlaying());
        assertEquals(R.mipmap.goplay, imageOf(R.id.myring_info_play));
    }

    @Test
    public void settingsPanelAndBackNavigation() throws Exception {
        View panel = view(R.id.ring_info_settingll);
        assertEquals(View.GONE, panel.getVisibility());
        view(R.id.myring_info_setting).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        view(R.id.myring_info_setting).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        view(R.id.myring_info_setting).performClick();
        // With the panel open, back only closes it; the next back finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // A fresh screen for row 0 checks that the layout's back button finishes it too.
        MyRingInfo other = MediaHost.openRing(0).get();
        other.findViewById(R.id.myring_info_goback).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void sleepTimerCountsDownThenStopsPlaybackAndCloses() {
        view(R.id.myring_info_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(picker);
        assertEquals(screen.getString(R.string.ringi_info_setalarmtimetitle), shadow.getTitle().toString());
        assertEquals(0, shadow.getHourOfDay());
        assertEquals(0, shadow.getMinute());
        assertTrue(shadow.getIs24HourView());
        // Dismissed without a button, so no timer is set before the real pick below.
        picker.dismiss();

        pickTime(1, 30, DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.mipmap.ring_info_alarmy, backgroundOf(R.id.myring_info_alarm));
        assertEquals(View.VISIBLE, view(R.id.ring_info_alarmtimetx).getVisibility());
        idle(1000);
        // 1 h 30 min is 5400 s; one second later 5399 s remain, which is 1 h 29 min 59 s.
        assertEquals("01:29:59", ((TextView) view(R.id.ring_info_alarmtimetx)).getText().toString());

        // Tapping the icon while the timer runs turns it off.
        view(R.id.myring_info_alarm).performClick();
        assertFalse(screen.alarmEnabled);
        assertEquals(R.mipmap.ring_info_alarmn, backgroundOf(R.id.myring_info_alarm));
        assertEquals(View.GONE, view(R.id.ring_info_alarmtimetx).getVisibility());
        // Two hours pass, beyond the cancelled 90 minutes, and the screen stays open, so the
        // countdown was really stopped.
        idle(2 * 60 * 60 * 1000);
        assertFalse(screen.isFinishing());

        // A one-minute timer runs out while the clip plays. (Robolectric's MediaPlayer doubles its
        // pending events on every loop, so the host can't play a short clip for long.)
        view(R.id.myring_info_play).performClick();
        MediaPlayer player = screen.player;
        pickTime(0, 1, DialogInterface.BUTTON_POSITIVE);
        idle(60 * 1000);
        // The timer's end releases the player, which reaches END, clears the field and finishes
        // the screen.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(screen.player);
        assertEquals(R.mipmap.ring_info_alarmn, backgroundOf(R.id.myring_info_alarm));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sleepTimerIsNotSetByZeroOrCancel() {
        pickTime(0, 0, DialogInterface.BUTTON_POSITIVE);
        // A zero time confirmed with OK enables nothing and creates no timer.
        assertFalse(screen.alarmEnabled);
        assertNull(screen.alarmTimer);
        assertEquals(R.mipmap.ring_info_alarmn, backgroundOf(R.id.myring_info_alarm));

        pickTime(2, 15, DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the earlier 0:00 values rather than the 2:15 shown in the picker.
        assertEquals(0, screen.alarmHour);
        assertEquals(0, screen.alarmMinute);
        assertFalse(screen.alarmEnabled);
        assertNull(screen.alarmTimer);
    }

    @Test
    public void ringingCallPausesPlayback() {
        view(R.id.myring_info_play).performClick();
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Idling the main looper delivers the RINGING state to the screen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.player.isPlaying());
        assertEquals(R.mipmap.goplay, imageOf(R.id.myring_info_play));
    }

    @Test
    public void leavingPausesUnlessASleepTimerRunsAndDestroyReleases() {
        view(R.id.myring_info_play).performClick();
        controller.pause();
        assertFalse(screen.player.isPlaying());
        // Pausing the activity with no sleep timer pauses the clip.
        assertEquals(R.mipmap.goplay, imageOf(R.id.myring_info_play));

        controller.resume();
        view(R.id.myring_info_play).performClick();
        pickTime(0, 45, DialogInterface.BUTTON_POSITIVE);
        controller.pause();
        // A running sleep timer keeps the clip playing through onPause.
        assertTrue(screen.player.isPlaying());

        MediaPlayer player = screen.player;
        // Destroy releases the player to END and nulls the field, so it cannot be reused.
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(screen.player);
    }
}
