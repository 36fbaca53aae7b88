/*
 * Drives the detail screen's setting panel through the grants the app asks for and checks what it
 * writes. The @Before opens row 0 with WRITE_SETTINGS refused and the panel shown. Each test taps
 * an entry, answers the settings screen and the storage or contacts request through the shadow
 * activity, then reads back the MediaStore insert or update statements, Settings.System values and
 * toasts. mediaRows decides beforehand whether the copied clip already has a MediaStore row, which
 * picks insert or update.
 */
package com.raltania.christmasringtone.ringinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.raltania.christmasringtone.MediaHost;
import com.raltania.christmasringtone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApplyRingtoneTest {
    /**
     * The storage permission the app asks for after the settings screen; the tests grant or deny
     * it on the shadow application.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    MyRingInfo screen;
    ShadowActivity shadow;
    ShadowContentResolver resolver;
    AppOpsManager appOps;
    /**
     * Where row 0's clip is expected to be copied on external storage.
     */
    File copy;
    /** The MediaStore table that the copied clip's path belongs to. */
    Uri media;

    @Before
    public void openTappedRow() throws Exception {
        screen = MediaHost.openRing(0).get();
        shadow = shadowOf(screen);
        resolver = shadowOf(screen.getContentResolver());
        appOps = screen.getSystemService(AppOpsManager.class);
        copy = new File(Environment.getExternalStorageDirectory(), "system/picx/Piano Xmas.mp3");
        // The path lies under external storage, so getContentUriForPath gives the external audio
        // table rather than the internal one.
        media = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
        // Starts with WRITE_SETTINGS refused, so a panel tap first sends the user to the system
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.findViewById(R.id.myring_info_setting).performClick();
    }

    void writeSettings(int mode) {
        // This app-op mode plays the part of the user's answer on the system settings screen; the
        // tests switch it between ERRORED and ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /**
     * Fakes the MediaStore query on the media table: one row per given id under the _ID column, or
     * no rows when called with none, in which case the app inserts the clip instead of updating.
     */
    void mediaRows(Object... ids) {
        RoboCursor rows = new RoboCursor();
        rows.setColumnNames(Arrays.asList(MediaStore.MediaColumns._ID));
        Object[][] results = new Object[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            results[i] = new Object[]{ids[i]};
        }
        rows.setResults(results);
        resolver.setCursor(media, rows);
    }

    /** Taps the panel entry, grants WRITE_SETTINGS on the system screen, then storage. */
    void applyThroughGrants(int entry, int code) {
        screen.findViewById(entry).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for this package's URI, and the request code tells which
        // entry asked: 1 phone, 2 notification, 4 alarm in the tests below.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.raltania.christmasringtone"), settings.intent.getData());
        assertEquals(code, settings.requestCode);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED, yet the storage request below still follows, because the
        // op is now allowed; the result code alone does not stop the flow.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, storage.requestedPermissions);
        assertEquals(code, storage.requestCode);

        // The permission is granted on the shadow application before the result is delivered, so a
        // later permission check by the app sees it too.
        shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(code, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    String setting(String name) {
        return Settings.System.getString(screen.getContentResolver(), name);
    }

    @Test
    public void setsThePhoneRingtoneAfterBothGrantsAndUpdatesItsRowTheSecondTime() throws Exception {
        // No MediaStore row exists yet, so this first apply must insert.
        mediaRows();
        applyThroughGrants(R.id.ring_info_phone, 1);

        try (InputStream raw = screen.getResources().openRawResource(R.raw.a1)) {
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            raw.transferTo(clip);
            assertArrayEquals(clip.toByteArray(), Files.readAllBytes(copy.toPath()));
        }
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(media, insert.getUri());
        ContentValues row = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri inserted = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The ringtone points at a row of the media table, with the id returned by the insert
        // appended.
        assertTrue(inserted.toString().startsWith(media + "/"));
        assertEquals(inserted.toString(), setting(Settings.System.RINGTONE));
        assertEquals("Piano Xmas" + screen.getString(R.string.ringi_info_setringtoast), ShadowToast.getTextOfLatestToast());

        // Now the query finds row 42 and both grants are held, so the second tap applies at once:
        // no new insert, an update selected by the copy's path, and a ringtone URI ending in 42.
        mediaRows(42L);
        screen.findViewById(R.id.ring_info_phone).performClick();
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(copy.getAbsolutePath(), resolver.getUpdateStatements().get(0).getSelectionArgs()[0]);
        assertEquals(media + "/42", setting(Settings.System.RINGTONE));
    }

    @Test
    public void setsNotificationAndAlarmSoundsUnderTheirOwnCodes() {
        mediaRows();
        applyThroughGrants(R.id.ring_info_notifill, 2);
        assertEquals(Boolean.TRUE, resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).startsWith(media + "/"));
        assertEquals("Piano Xmas" + screen.getString(R.string.ringi_info_setnotifitoast), ShadowToast.getTextOfLatestToast());

        // Both grants are taken back, so the alarm entry has to go through the settings screen and
        // the storage request again, under code 4.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(screen.getApplication()).denyPermissions(STORAGE);
        mediaRows(7L);
        applyThroughGrants(R.id.ring_info_alerm, 4);
        // get(0) is the alarm's update, because the notification step found no row and inserted
        // rather than updated.
        assertEquals(Boolean.TRUE, resolver.getUpdateStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(media + "/7", setting(Settings.System.ALARM_ALERT));
        assertEquals("Piano Xmas" + screen.getString(R.string.ringi_info_setalarmtoast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPermissionShowsAuthorizationFailed() {
        // With WRITE_SETTINGS already allowed, the tap skips the settings screen and asks for
        // storage straight away.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.findViewById(R.id.ring_info_phone).performClick();
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());
        // Nothing was inserted and the ringtone setting stays unset, so Settings.System returns
        // null.
        assertEquals(null, setting(Settings.System.RINGTONE));
    }

    @Test
    public void assignsTheClipToAPickedContact() {
        screen.findViewById(R.id.ring_info_contactr).performClick();
        ShadowActivity.PermissionsRequest contacts = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, contacts.requestedPermissions);
        assertEquals(100, contacts.requestCode);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(100, contacts.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once READ_CONTACTS is granted, the contact picker opens under the same code 100.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        assertEquals(100, picker.requestCode);

        // The picked contact is Contacts/7; this cursor supplies the display name and _ID that the
        // app uses for the update and the toast.
        Uri santa = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID));
        contact.setResults(new Object[][]{{"Santa", "7"}});
        resolver.setCursor(santa, contact);
        // The clip has no MediaStore row, so assigning it to a contact inserts it first.
        mediaRows();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(santa));

        String clipUri = resolver.getInsertStatements().get(0).getUri() + "/";
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, update.getUri());
        assertArrayEquals(new String[]{"7"}, update.getSelectionArgs());
        // Only CUSTOM_RINGTONE is written, selected by the contact id, and its value is the
        // inserted clip's URI plus its row id.
        assertEquals(1, update.getContentValues().size());
        assertTrue(update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE).startsWith(clipUri));
        assertEquals("successful assinged ringtone Piano Xmas to Santa", ShadowToast.getTextOfLatestToast());
    }
}
