/*
 * Shows one bundled tone passed in through the launching intent, plays it on a loop, and lets the
 * user apply it as the phone ringtone, notification sound, alarm sound or a single contact's
 * ringtone. Each apply button first checks for the write-settings grant and then the storage
 * permission. A missing grant is handed to a system screen under request code 1, 2, 4 or 100, and
 * onActivityResult or onRequestPermissionsResult resumes the same action. prepareAndApplyRing
 * copies the tone to external storage and hands the path to applyRingtone, which registers the
 * file in the media store and points the setting at it. A sleep timer, a call-state listener and
 * the lifecycle methods all share the one MediaPlayer, which is null once released.
 */
package com.raltania.christmasringtone.ringinfo;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.raltania.christmasringtone.R;
import com.raltania.christmasringtone.model.Ringtone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MyRingInfo extends Activity {
    public static String backgroundImageName = "bg1.webp";
    /**
     * Running sleep timer, or null when none is running. It is created from the time picker's OK
     * button and cancelled by the alarm icon toggle and by onDestroy.
     */
    public CountDownTimer alarmTimer;
    ImageView backButton;
    ImageView backgroundView;
    LinearLayout contactLayout;
    private InterstitialAd interstitialAd;
    LinearLayout notificationLayout;
    LinearLayout phoneLayout;
    LinearLayout progressLayout;
    ImageView settingButton;
    LinearLayout settingsLayout;
    TextView timeText;
    TimePickerDialog timePicker;
    private RelativeLayout adProgressLayout;
    Ringtone ringItem;
    ImageView playButton;
    TextView nameText;
    /**
     * True while a sleep timer is counting down. onPause reads it so that playback keeps going in
     * the background during a countdown.
     */
    boolean alarmEnabled;
    ImageView alarmIcon;
    TextView alarmTimeText;
    LinearLayout alarmLayout;
    /**
     * The picker's hour and minute are used as a length of time from now, not as a clock time.
     */
    int alarmHour;
    int alarmMinute;
    /**
     * Countdown length in milliseconds. For example, 1:30 gives 3,600,000 + 1,800,000 = 5,400,000.
     * The largest pick, 23:59, gives 86,340,000, which fits in an int.
     */
    long alarmDelayMillis;
    /**
     * Built on first use and reused for the requests with codes 1, 2 and 4.
     */
    Intent settingsIntent;
    /**
     * Formats the milliseconds left as HH:mm:ss. Because the zone is GMT, a count of 5,400,000
     * prints as 01:30:00, which is right for any value under 24 hours.
     */
    DateFormat timeFormat;
    /**
     * Any message it receives hides the progress panel and shows a centred success toast. The
     * message contents are not read.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyRingInfo.this.progressLayout.setVisibility(View.GONE);
            Toast setSucessToast = Toast.makeText(MyRingInfo.this, MyRingInfo.this.getString(R.string.ringi_info_setpapersucseful), Toast.LENGTH_SHORT);
            setSucessToast.setGravity(Gravity.CENTER, 0, 0);
            setSucessToast.show();
        }
    };
    /**
     * Created paused and looping in onCreate. The timer's onFinish and onDestroy release it and
     * set it to null, so the call listener and onPause check for null before using it.
     */
    MediaPlayer player;
    /**
     * The same instance must be passed with LISTEN_NONE in onDestroy to stop the updates
     * registered in onCreate.
     */
    PhoneStateListener phoneListener;
    int screenWidth;
    int screenHeight;

    /**
     * The ad progress overlay is hidden as soon as onAdLoaded's checks pass, or 2 s after onError
     * runs. The 5 s timer in onCreate hides it otherwise.
     */
    private void loadInterstitialAd() {
        // The listener is attached before loadAd, so the load result reaches onAdLoaded or
        // onError.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it reports loaded, and the overlay is hidden first so
                // it does not sit behind the ad.
                if (MyRingInfo.this.interstitialAd != null && MyRingInfo.this.interstitialAd.isAdLoaded()) {
                    MyRingInfo.this.adProgressLayout.setVisibility(View.GONE);
                    MyRingInfo.this.interstitialAd.show();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyRingInfo.this.adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Registers the copied file in the media store and makes it the target of the chosen setting.
     * If a row with the same DATA path exists, it is updated and its id builds the URI; otherwise
     * a row is inserted. applyType 100 writes the contact's CUSTOM_RINGTONE; any other value calls
     * setActualDefaultRingtoneUri. A null cursor, a failed insert or any exception ends the method
     * silently. Toasts show the title minus its last four characters ("Jingle.mp3" becomes
     * "Jingle"), so a title shorter than four characters throws.
     */
    private void applyRingtone(String oldPath, int applyType, String contactID, String contactName) {
        File tmpRing = new File(oldPath);
        ContentValues mediaValues = new ContentValues();
        mediaValues.put(MediaStore.MediaColumns.DATA, tmpRing.getAbsolutePath());
        mediaValues.put(MediaStore.MediaColumns.TITLE, tmpRing.getName());
        mediaValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        Uri dbUri  = null;
        ContentResolver dbContentResolver = null;
        String dbId = null;
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are 1, 2 and 4, which
        // is why the same numbers serve as request codes. Contact type 100 falls into default: it
        // is flagged as a ringtone and gets its toast later, after the contact update.
        switch (applyType) {
            case RingtoneManager.TYPE_RINGTONE:
                mediaValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                Toast.makeText(getApplicationContext(), ringItem.getTitle().substring(0,ringItem.getTitle().length() - 4) + getText(R.string.ringi_info_setringtoast), Toast.LENGTH_SHORT).show();
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                Toast.makeText(getApplicationContext(), ringItem.getTitle().substring(0,ringItem.getTitle().length() - 4) + getText(R.string.ringi_info_setnotifitoast), Toast.LENGTH_SHORT).show();
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                Toast.makeText(getApplicationContext(), ringItem.getTitle().substring(0,ringItem.getTitle().length() - 4) + getText(R.string.ringi_info_setalarmtoast), Toast.LENGTH_SHORT).show();
                break;
            default:
                mediaValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
        }
        // Picks the audio content table that matches where the path lives. Both the lookup and the
        // insert use this table.
        dbUri = MediaStore.Audio.Media.getContentUriForPath(tmpRing.getAbsolutePath());
        dbContentResolver = getContentResolver();
        if (dbContentResolver != null) {
            Uri targetUri;
            try {
                // Looks the file up by its absolute path, so a second apply of the same tone
                // updates one row instead of adding another.
                Cursor query = dbContentResolver.query(dbUri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{tmpRing.getAbsolutePath()}, null);
                if (query == null) {
                    targetUri = null;
                } else {
                    if (query.getCount() <= 0) {
                        targetUri = dbContentResolver.insert(dbUri, mediaValues);
                    } else {
                        query.moveToFirst();
                        // With a null projection, column 0 of the row is read as its id and
                        // appended to dbUri below.
                        dbId = query.getString(0);
                        try {
                            // A failed update is ignored and the existing row's URI is still used.
                            dbContentResolver.update(dbUri, mediaValues, MediaStore.MediaColumns.DATA + "=?", new String[]{tmpRing.getAbsolutePath()});
                        } catch (Exception ignored) {
                        }
                        targetUri = ContentUris.withAppendedId(dbUri, Long.valueOf(dbId));
                    }
                    query.close();
                }
                if (targetUri == null) {
                    return;
                }
                if (applyType == 100) {
                    // The contact row gets only its ringtone column; the toast shows once the update
                    // went through.
                    ContentValues contactValues = new ContentValues();
                    contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, targetUri.toString());
                    try {
                        dbContentResolver.update(ContactsContract.Contacts.CONTENT_URI, contactValues, ContactsContract.Contacts._ID + " = ?", new String[]{contactID});
                        Toast.makeText(getApplicationContext(), "successful assinged ringtone " + ringItem.getTitle().substring(0,ringItem.getTitle().length() - 4) + " to " + contactName, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                    return;
                } else {
                    // Needs the write-settings grant that the click handlers and onActivityResult
                    // check before reaching here. Without it, the call throws and the outer catch
                    // swallows the error.
                    RingtoneManager.setActualDefaultRingtoneUri(this, applyType, targetUri);
                    return;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens the system screen where the user grants this package permission to change system
     * settings. When the user returns, onActivityResult gets requestCode and checks
     * Settings.System.canWrite again.
     */
    void requestWriteSettings(int requestCode) {
        if (this.settingsIntent == null){
            this.settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(this.settingsIntent, requestCode);
    }

    /**
     * If the system says a rationale should be shown, meaning the user refused before, only a
     * failure toast appears and no prompt is made. Otherwise the runtime prompt opens, and its
     * answer comes back to onRequestPermissionsResult under the same code.
     */
    void requestPermission(String permissionName, int permissionRequestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
            Toast.makeText(this, "Authorization failed", Toast.LENGTH_SHORT).show();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Copies the raw resource at ringItem.getIndex() to <external
     * storage>/system/picx/<ringTitle>, then applies that file. A file already at that path is
     * reused without copying, so its bytes come from whichever copy made it first. Every caller
     * passes ringItem.getTitle() as ringTitle.
     */
    void prepareAndApplyRing(String ringTitle, int applyType, String contactID, String contactName) {
        File systemDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/");
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }
        // java.io.File collapses the doubled slash, so this is the picx folder inside systemDir.
        File picxDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/" + "/picx");
        if (!picxDir.exists()) {
            picxDir.mkdirs();
        }
        File tmpRingFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/" + "/picx", ringTitle);
        if (!tmpRingFile.exists()) {
            try (InputStream tmpInputStream = getResources().openRawResource(ringItem.getIndex());
                 FileOutputStream tmpOutputStream = new FileOutputStream(tmpRingFile)) {
                // Copies in 1 KB chunks. read returns -1 at the end of the stream, which the <= 0
                // test catches.
                byte[] tmpBufferByte = new byte[1024];
                while (true) {
                    int tmpReadNum = tmpInputStream.read(tmpBufferByte);
                    if (tmpReadNum <= 0) {
                        tmpOutputStream.flush();
                        break;
                    }
                    tmpOutputStream.write(tmpBufferByte, 0, tmpReadNum);
                }
            } catch (IOException e) {
                // A copy failure is only logged. The partial file is removed so that the next apply
                // copies again; applyRingtone still runs on that path.
                tmpRingFile.delete();
                e.printStackTrace();
            }
        }
        // The path is rebuilt from the same pieces as tmpRingFile. applyRingtone wraps it in a
        // File again, so the doubled slash is collapsed there too.
        applyRingtone(Environment.getExternalStorageDirectory().getPath()+"/system/" + "/picx/" + ringTitle, applyType, contactID, contactName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (data != null) {
                Uri contactDataUri = data.getData();
                String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
                if (contactDataUri != null) {
                    ContentResolver dbContentResolver = getContentResolver();
                    if (dbContentResolver != null) {
                        Cursor tmpResultCursor = null;
                        try {
                            tmpResultCursor = dbContentResolver.query(contactDataUri, projection, null, null, null);
                        } catch (Exception ignored) {
                        }
                        // Only the first matching row is used. The projection order makes column 0
                        // the display name and column 1 the id.
                        if (tmpResultCursor != null && tmpResultCursor.getCount() > 0) {
                            tmpResultCursor.moveToFirst();
                            String contactName = tmpResultCursor.getString(0);
                            String contactID = tmpResultCursor.getString(1);
                            // The contact path passes 100 as the apply type, which sends
                            // applyRingtone to the contact-ringtone branch.
                            prepareAndApplyRing(this.ringItem.getTitle(), 100, contactID, contactName);
                        }
                        if (tmpResultCursor != null) {
                            tmpResultCursor.close();
                        }
                    }
                }
            }
        } else if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    return;
                }
                // Asking again with code 1 lets onRequestPermissionsResult finish the ringtone
                // apply once storage is granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1);
                } else {
                    prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_RINGTONE, null, null);
                }
            }
        } else if (requestCode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 2);
                        return;
                    } else {
                        prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                        return;
                    }
                }
                return;
            }
        } else if (requestCode == 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 4);
                } else {
                    prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_ALARM, null, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open settings panel, and only the next one finishes the
        // activity.
        if (settingsLayout.getVisibility() == View.VISIBLE) {
            settingsLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myring_info);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // The overlay covers the screen while the ad loads. The 5 s task hides it if neither ad
        // callback has done so.
        adProgressLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyRingInfo.this.adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadInterstitialAd();
        backgroundView = (ImageView) findViewById(R.id.ring_info_bg);
        // Everything below dereferences ringItem, so the launching intent must carry this extra.
        ringItem = (Ringtone) getIntent().getSerializableExtra(MyRingFragment.RING_EXTRA_KEY);
        settingButton = (ImageView) findViewById(R.id.myring_info_setting);
        playButton = (ImageView) findViewById(R.id.myring_info_play);
        alarmIcon = (ImageView) findViewById(R.id.myring_info_alarm);
        nameText = (TextView) findViewById(R.id.myring_info_name);
        timeText = (TextView) findViewById(R.id.myring_info_time);
        settingsLayout = (LinearLayout) findViewById(R.id.ring_info_settingll);
        notificationLayout = (LinearLayout) findViewById(R.id.ring_info_notifill);
        contactLayout = (LinearLayout) findViewById(R.id.ring_info_contactr);
        alarmLayout = (LinearLayout) findViewById(R.id.ring_info_alerm);
        phoneLayout = (LinearLayout) findViewById(R.id.ring_info_phone);
        backButton = (ImageView) findViewById(R.id.myring_info_goback);
        progressLayout = (LinearLayout) findViewById(R.id.ring_info_prograss);
        alarmTimeText = (TextView) findViewById(R.id.ring_info_alarmtimetx);
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // The player is prepared here but not started. The play button starts it.
        player = MediaPlayer.create(this, ringItem.getIndex());
        player.setLooping(true);
        // Strips the last four characters of the title, the same trim the toasts use.
        nameText.setText(ringItem.getTitle().substring(0,ringItem.getTitle().length() - 4));
        timeText.setText(ringItem.getDuration());
        // ringItem.getPath() is read as a file inside the app's assets and loaded as the
        // background image.
        Glide.with(this).load("file:///android_asset/" + ringItem.getPath()).into(backgroundView);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will do: play while paused, pause while
                // playing.
                if (player.isPlaying()){
                    MyRingInfo.this.playButton.setImageResource(R.mipmap.goplay);
                    player.pause();
                }else{
                    MyRingInfo.this.playButton.setImageResource(R.mipmap.gopause);
                    player.start();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyRingInfo.this.finish();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the settings panel.
                if (MyRingInfo.this.settingsLayout.getVisibility() == View.VISIBLE) {
                    MyRingInfo.this.settingsLayout.setVisibility(View.GONE);
                } else {
                    MyRingInfo.this.settingsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // On Android M and later, the write-settings grant is checked first and storage second.
        // Each missing grant hands off under code 1, and the apply resumes in onActivityResult or
        // onRequestPermissionsResult. Before M, the tone is applied at once.
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(MyRingInfo.this)) {
                        MyRingInfo.this.requestWriteSettings(1);
                        return;
                    } else if (ContextCompat.checkSelfPermission(MyRingInfo.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        MyRingInfo.this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1);
                        return;
                    }
                }
                MyRingInfo.this.prepareAndApplyRing(MyRingInfo.this.ringItem.getTitle(), RingtoneManager.TYPE_RINGTONE, null, null);
            }
        });
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(MyRingInfo.this)) {
                        MyRingInfo.this.requestWriteSettings(2);
                        return;
                    } else if (ContextCompat.checkSelfPermission(MyRingInfo.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        MyRingInfo.this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 2);
                        return;
                    }
                }
                MyRingInfo.this.prepareAndApplyRing(MyRingInfo.this.ringItem.getTitle(), RingtoneManager.TYPE_NOTIFICATION, null, null);
            }
        });
        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(MyRingInfo.this)) {
                        MyRingInfo.this.requestWriteSettings(4);
                        return;
                    } else if (ContextCompat.checkSelfPermission(MyRingInfo.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        MyRingInfo.this.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 4);
                        return;
                    }
                }
                MyRingInfo.this.prepareAndApplyRing(MyRingInfo.this.ringItem.getTitle(), RingtoneManager.TYPE_ALARM, null, null);
            }
        });
        // Before M the contact picker opens directly. Later versions first need READ_CONTACTS, and
        // a grant reopens the picker from onRequestPermissionsResult case 100.
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    MyRingInfo.this.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 100);
                } else if (ContextCompat.checkSelfPermission(MyRingInfo.this, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                    MyRingInfo.this.requestPermission("android.permission.READ_CONTACTS", 100);
                } else {
                    MyRingInfo.this.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 100);
                }
            }
        });
        alarmIcon.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                // A second tap while a countdown runs turns it off: it resets the icon, hides the
                // text and drops the timer.
                if (MyRingInfo.this.alarmEnabled) {
                    MyRingInfo.this.alarmEnabled = false;
                    MyRingInfo.this.alarmIcon.setBackgroundResource(R.mipmap.ring_info_alarmn);
                    MyRingInfo.this.alarmTimeText.setVisibility(View.GONE);
                    MyRingInfo.this.alarmTimer.cancel();
                    MyRingInfo.this.alarmTimer = null;
                    return;
                }
                // The picker opens at 0:00 in 24-hour mode, and the values picked are stored
                // through onTimeSet.
                MyRingInfo.this.timePicker = new TimePickerDialog(MyRingInfo.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                        MyRingInfo.this.alarmHour = hour;
                        MyRingInfo.this.alarmMinute = minute;
                    }
                }, 0, 0, true) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // super.onClick reports the picked time through onTimeSet on the positive
                        // button, so it must run before alarmHour and alarmMinute are read below.
                        super.onClick(dialog, which);
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // A pick of 0:00 counts as no timer and leaves alarmEnabled false.
                            if (MyRingInfo.this.alarmHour == 0 && MyRingInfo.this.alarmMinute == 0) {
                                MyRingInfo.this.alarmDelayMillis = 0;
                                MyRingInfo.this.alarmEnabled = false;
                            } else {
                                MyRingInfo.this.alarmEnabled = true;
                                MyRingInfo.this.alarmDelayMillis = (MyRingInfo.this.alarmHour * 60 * 60 * 1000) + (MyRingInfo.this.alarmMinute * 60 * 1000);
                            }
                            MyRingInfo.this.timePicker.dismiss();
                            if (MyRingInfo.this.alarmEnabled) {
                                MyRingInfo.this.alarmTimeText.setVisibility(View.VISIBLE);
                                MyRingInfo.this.alarmIcon.setBackgroundResource(R.mipmap.ring_info_alarmy);
                                MyRingInfo.this.alarmTimer = null;
                                // Sleep timer: when it runs out, playback stops and the screen closes.
                                MyRingInfo.this.alarmTimer = new CountDownTimer(MyRingInfo.this.alarmDelayMillis, 1000) {
                                    @Override
                                    public void onFinish() {
                                        MyRingInfo.this.alarmEnabled = false;
                                        MyRingInfo.this.alarmTimeText.setVisibility(View.GONE);
                                        MyRingInfo.this.alarmIcon.setBackgroundResource(R.mipmap.ring_info_alarmn);
                                        if (MyRingInfo.this.player != null){
                                            MyRingInfo.this.player.stop();
                                            MyRingInfo.this.player.release();
                                            MyRingInfo.this.player = null;
                                        }
                                        MyRingInfo.this.finish();
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        MyRingInfo.this.alarmTimeText.setText(MyRingInfo.this.timeFormat.format(millisUntilFinished));
                                    }
                                };
                                MyRingInfo.this.alarmTimer.start();
                                return;
                            }
                            return;
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Cancel clears the stored pick, so the next OK without a change reads
                            // 0:00 and sets no timer.
                            MyRingInfo.this.alarmHour = 0;
                            MyRingInfo.this.alarmMinute = 0;
                            MyRingInfo.this.timePicker.dismiss();
                            MyRingInfo.this.timePicker = null;
                            MyRingInfo.this.alarmEnabled = false;
                            return;
                        } else {
                            return;
                        }
                    }
                };
                MyRingInfo.this.timePicker.setCanceledOnTouchOutside(false);
                MyRingInfo.this.timePicker.setTitle(MyRingInfo.this.getString(R.string.ringi_info_setalarmtimetitle));
                MyRingInfo.this.timePicker.show();
            }
        });
        // When an incoming call starts ringing, playback pauses and the play icon is restored.
        // When the call ends, playback does not resume by itself.
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (player != null && player.isPlaying()){
                        player.pause();
                        playButton.setImageResource(R.mipmap.goplay);
                    }
                }
            }
        };
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (this.alarmTimer != null) {
            this.alarmTimer.cancel();
        }
        if (this.player != null){
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While a sleep timer runs, playback is left going when the activity leaves the
        // foreground. Otherwise it pauses.
        if (!this.alarmEnabled && this.player != null && this.player.isPlaying()) {
            this.player.pause();
            this.playButton.setImageResource(R.mipmap.goplay);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is checked. The
        // request code picks which action to resume: 1, 2 and 4 apply the tone, and 100 opens the
        // contact picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_RINGTONE, null, null);
                    return;
                case 2:
                    prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                    return;
                case 4:
                    prepareAndApplyRing(this.ringItem.getTitle(), RingtoneManager.TYPE_ALARM, null, null);
                    return;
                case 100:
                    startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 100);
                    return;
                default:
                    return;
            }
        } else {
            Toast.makeText(this, "Authorization failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
