/*
 * Runs a one-screen microphone test that records to an AAC file and plays it back. A 250 ms tick
 * loop drives the level meter and the countdown while recording, then keeps 80 sampled levels as a
 * text waveform file that CursorAWF draws as bars. Values read from the "general" shared
 * preferences decide the recording length, the audio source and the light or dark look. They also
 * decide whether one fixed file is overwritten or every take gets a time-stamped name in a
 * selectable list. Playback runs a second tick loop sized from the file's duration. A broadcast
 * receiver follows Bluetooth and wired-headset changes, switches routing between SCO for recording
 * and A2DP for playback, and sets three indicator images; start() must run, directly or after the
 * record permission is granted, before these paths work.
 */
package minebex.com.mictest;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the RECORD_AUDIO request, matched in onRequestPermissionsResult.
     */
    public static final int RequestPermissionCode = 1;
    /**
     * Request code for the per-file options screen; when it returns, onActivityResult refreshes
     * the file list so renames or deletions show up.
     */
    private static final int CODIGO_ACTIVIDAD_OPTIONSFILE = 3;
    /**
     * Path that startRecording writes and startPlaying and checkfile read. updateoptions sets it
     * in single mode, and a list selection or autoname sets it in list mode.
     */
    private String mFileName = null;
    /**
     * Either the MicTestSingle or the MicTest folder under the app's external files directory. It
     * is chosen in updateoptions and stays null until that runs.
     */
    private File folder = null;
    /**
     * Non-null only while a recording is active; pressstop, onPause and startPlaying use this to
     * tell whether a recording must be ended.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Non-null only while playback is active, checked the same way as mRecorder.
     */
    private MediaPlayer mplayermic = null;
    /**
     * Created and released inside checkfile; it is null outside that method.
     */
    MediaPlayer mplayercheckfile = null;
    /**
     * filehasaudio holds the result of the last checkfile and gates playback in list mode.
     * goingtorec is true from autoname until the recording stops or fails to start, and it keeps
     * list selections from probing a file that is still being written.
     */
    private Boolean filehasaudio = false, goingtorec = false;
    private LinearLayout laytotal, bloqueB;
    private ImageButton btnmicrec, btnmicplay, btnmicstop, btnmicopt;
    private ImageView ledbtrec, ledbtplay, ledwired, imgmic;
    private TextView infopanel, tv_rec, tv_play, tv_stop, tv_opt, tv_bt1, tv_bt2, tv_bt3, infoselected;
    private ProgressBar vumetro, timebar;
    private ListView listviewfiles;
    /**
     * seltime (0..3) picks recticks in updateoptions, selmode 0 uses the single fixed file and 1
     * the list, micmode 0 records from MIC and any other value from VOICE_COMMUNICATION, and
     * selstyle 0 is the light look. recpos and playpos count the ticks already run.
     */
    private int seltime, recticks, db, playticks, selmode, micmode, selstyle, recpos, playpos, amplitude, itemline;
    /**
     * optactivated blocks a second options screen while one is open. btpresent and btrec record
     * whether Bluetooth routing is active and whether it is set for recording.
     */
    private boolean optactivated, btpresent, btrec;
    private String btname;
    private Runnable runnablerec, runnableplay;
    private Handler handlerrec, handlerplay;
    private ArrayList<String> FilesInFolder;
    String textoselect = "";
    /**
     * Set by GetFiles: true when the recordings folder had no entries, in which case the list
     * holds only the empty-list placeholder.
     */
    private boolean listavacia = true;
    /**
     * Number of intro dialogs already confirmed (0..3), loaded once in onCreate; the dialogs'
     * buttons update the preference, not this field.
     */
    public int watched = 0;
    public boolean firstfive;

    /**
     * One level value per recording tick, cleared at every start; 160 is only the initial
     * capacity.
     */
    ArrayList<Integer> vuSamples = new ArrayList<>(160);
    /**
     * Eighty bar heights shared by saveWaveform, loadWfdFile and CursorAWF. Loaded values are kept
     * within 0..85.
     */
    int[] wf = new int[80];
    /**
     * Path that saveDatafile writes; set by updateoptions in single mode and by autoname in list
     * mode.
     */
    String wfdFilename;
    /**
     * Waveform file that readLine reads and whose existence CursorAWF checks while drawing.
     */
    private File wfdToload = null;
    Paint pincel1 = new Paint();
    private FrameLayout fLayWf;
    /**
     * Style number captured when the options screen opens, compared on return to decide whether
     * the activity must be recreated.
     */
    int theme;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.mainlayout);

        laytotal = findViewById(R.id.laytotal);

        btnmicrec = findViewById(R.id.btnmicrec);
        btnmicplay = findViewById(R.id.btnmicplay);
        btnmicstop = findViewById(R.id.btnmicstop);
        btnmicopt = findViewById(R.id.btnmicopt);

        ledbtrec = findViewById(R.id.ledbtrec);
        ledbtplay = findViewById(R.id.ledbtplay);
        ledwired = findViewById(R.id.ledwired);

        infopanel = findViewById(R.id.infopanel);
        vumetro = findViewById(R.id.vumetro);
        timebar = findViewById(R.id.timebar);
        imgmic = findViewById(R.id.imgmic);

        listviewfiles = findViewById(R.id.listviewfiles);

        infoselected = findViewById(R.id.infoselected);

        bloqueB = findViewById(R.id.bloqueB);
        tv_rec = findViewById(R.id.tv_rec);
        tv_play = findViewById(R.id.tv_play);
        tv_stop = findViewById(R.id.tv_stop);
        tv_opt = findViewById(R.id.tv_opt);

        tv_bt1 = findViewById(R.id.tv_bt1);
        tv_bt2 = findViewById(R.id.tv_bt2);
        tv_bt3 = findViewById(R.id.tv_bt3);

        fLayWf = findViewById(R.id.fLayWf);

        // These defaults are overwritten just below by the stored preferences. The stored mode
        // defaults to 1 (list mode), not to the 0 set here.
        seltime = 1;
        recticks = 32;
        db = 0;
        playticks = 32;
        selmode = 0;
        micmode = 0;
        selstyle = 0;
        optactivated = false;

        // The level meter only shows during recording; the waveform frame takes its place at other
        // times.
        vumetro.setVisibility(View.GONE);

        itemline = R.layout.spinnerswitem;

        // Preferences are read before applyEdges and start, because both depend on the stored
        // style, mode and intro progress.
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        seltime = prefs.getInt("preftime", 1);
        selmode = prefs.getInt("prefmode", 1);
        micmode = prefs.getInt("prefmicmode", 0);
        selstyle = prefs.getInt("prefselstyle", 0);
        watched = prefs.getInt("prefwatched", 0);
        firstfive = prefs.getBoolean("preffirstfive", true);

        infopanel.setText(R.string.ready);

        applyEdges();

        // Without the permission, start runs later from onRequestPermissionsResult, so receivers
        // and folders are only set up once recording is allowed.
        if (checkPermission()) {
            start();
        } else {
            requestPermission();
        }

    }

    /**
     * Light style 0 passes true to SystemBarHelper and any other style passes false;
     * onActivityResult recreates the activity after a style change, so this runs again with the
     * new value.
     */
    public void applyEdges() {
        // Aplicar Edge-to-Edge
        if (selstyle == 0) { // Luz
            SystemBarHelper.applyEdgeToEdge(this, laytotal, true);
        } else { // Oscuro
            SystemBarHelper.applyEdgeToEdge(this, laytotal, false);
        }
    }

    /**
     * Shows the intro dialog matching the stored progress; each dialog's button opens the next
     * one, so watched 1 starts at the second. Stored progress of 3 or more with the flag still set
     * only clears the flag. Both error paths of startRecording and startPlaying also call start,
     * which repeats the option refresh and the receiver registration.
     */
    private void start() {
        if (firstfive) {
            if (watched < 3) {
                if (watched == 0) {
                    infoinicial1();
                }
                if (watched == 1) {
                    infoinicial2();
                }
                if (watched == 2) {
                    infoinicial3();
                }
            } else {
                setFirstFiveFalse();
            }
        }
        // Uses the value loaded in onCreate, so the promotion check is skipped in the session that
        // completes the intro.
        if (watched >= 3) {
            checkProInfo();
        }

        updateoptions();

        listviewfiles.setEnabled(true);

        // All three indicator images start red; checkbtstatus may turn the playback one green
        // straight away.
        btpresent = false;
        btrec = false;

        btname = "BT";

        ledbtrec.setImageResource(R.drawable.ledswred);
        ledbtplay.setImageResource(R.drawable.ledswred);
        ledwired.setImageResource(R.drawable.ledswred);

        // The same receiver is registered under four filters; the single unregisterReceiver in
        // onDestroy removes it from all of them.
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter3);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so this registration delivers the current
        // plug state at once and sets the wired indicator.
        IntentFilter filter4 = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, filter4);

        IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter5);

        checkbtstatus();
    }

    /**
     * Shows the promotion dialog only on Android 12 (S) and later, and only until either of its
     * buttons stores prefprowatched.
     */
    private void checkProInfo() {
        boolean affectedbehavioral = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            affectedbehavioral = true;
        }
        boolean proWatched = getSharedPreferences("general", Context.MODE_PRIVATE)
                .getBoolean("prefprowatched", false);
        if (affectedbehavioral && !proWatched) {
            infoproapp();
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, falls through and
        // leaves the activity waiting.
        switch (requestCode) {
            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    boolean mAudioPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    // Refusing the permission closes the activity and ends the process, since the
                    // app cannot record without it.
                    if (mAudioPermission) {
                        start();
                    } else {
                        finish();
                        moveTaskToBack(true);
                        System.exit(0);
                    }
                }
                break;
        }
    }

    /**
     * Only RECORD_AUDIO is checked; storage goes to the app's own external files directory.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the entry names of the folder at path in the order listFiles gives them, which is
     * not sorted.
     */
    private ArrayList<String> GetFiCopy(String path) {
        ArrayList<String> mFiles = new ArrayList<>();

        File file = new File(path);
        File[] files = file.listFiles();
        for (File inFile : files) {
            mFiles.add(inFile.getName());
        }

        return mFiles;
    }

    /**
     * Writes only the preference; the firstfive field keeps its value until the next onCreate.
     */
    private void setFirstFiveFalse() {
        SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        editor.putBoolean("preffirstfive", false);
        editor.apply();
    }

    /**
     * Copies src into dst in 1 KB chunks, creating or overwriting dst. Both streams are closed by
     * try-with-resources even when a read or write throws, and the exception then passes to the
     * caller.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * A2DP output on at this moment counts as a Bluetooth device present and is routed for
     * playback; otherwise, or without an AudioManager, the Bluetooth state is cleared.
     */
    private void checkbtstatus() { //current Bluetooth connection status
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.isBluetoothA2dpOn()) {
                setbtplay();
            } else {
                setbtoff();
            }
        } else {
            setbtoff();
        }
    }

    /**
     * Routes Bluetooth audio for listening: SCO (the two-way voice link) is stopped and A2DP
     * output enabled, and only the playback indicator turns green.
     */
    private void setbtplay() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothA2dpOn(true);
        }
        btpresent = true;
        btrec = false;
        ledbtrec.setImageResource(R.drawable.ledswred);
        ledbtplay.setImageResource(R.drawable.ledswgreen);
    }

    /**
     * Opposite of setbtplay: turns SCO on so a Bluetooth headset microphone can feed the recorder,
     * disables A2DP and lights only the recording indicator. startRecording calls it only when
     * btpresent is true.
     */
    private void setbtrec() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothA2dpOn(false);
        }
        btpresent = true;
        btrec = true;
        ledbtrec.setImageResource(R.drawable.ledswgreen);
        ledbtplay.setImageResource(R.drawable.ledswred);
    }

    /**
     * Runs on the main thread for the four filters registered in start, so it can change the
     * indicator images directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() { //atentos a los periféricos
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any device link connecting is treated as a Bluetooth audio device and routed for
            // playback; a link dropping clears the state.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                setbtplay();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                setbtoff();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Of the adapter state changes, only turning off is acted on; turning on waits for
                // a device to connect.
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    setbtoff();
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The plug state comes from AudioManager rather than from the intent's extras, and
                // only the wired indicator changes.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.isWiredHeadsetOn()) {
                        ledwired.setImageResource(R.drawable.ledswgreen);
                    } else {
                        ledwired.setImageResource(R.drawable.ledswred);
                    }
                }
            }
        }
    };

    /**
     * Leaves the wired indicator alone, since that is driven only by the headset broadcast.
     */
    private void setbtoff() {
        btname = "";
        btpresent = false;
        btrec = false;
        ledbtrec.setImageResource(R.drawable.ledswred);
        ledbtplay.setImageResource(R.drawable.ledswred);
    }

    /**
     * Rebuilds the list from the MicTest folder, sorted case-insensitively, and restores the
     * selection stored in preflastfile. An empty folder gives a one-entry list holding the
     * empty-list placeholder, which no click path treats as a file.
     */
    private void updatefilelist() {
        FilesInFolder = GetFiles(getExternalFilesDir(null) + "/MicTest");
        Collections.sort(FilesInFolder, String.CASE_INSENSITIVE_ORDER);

        if (FilesInFolder != null) {
            listviewfiles.setAdapter(new ArrayAdapter(this, itemline, FilesInFolder));
        }

        // With nothing to select, the stored selection is cleared, so the next non-empty listing
        // starts from its first entry.
        if (listavacia) {
            infoselected.setText(getString(R.string.emptylist));
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putString("preflastfile", "");
            editor.apply();
        } else {
            SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
            textoselect = prefs.getString("preflastfile", "");
            infoselected.setText(textoselect);
            // No stored selection: the first file in sorted order is selected and stored. A stored
            // name found in the list is scrolled to the top, and a stored name not found is kept
            // as the selection as is.
            if (textoselect.equals("")) {
                textoselect = FilesInFolder.get(0);
                infoselected.setText(textoselect);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preflastfile", textoselect);
                editor.apply();
            } else if (FilesInFolder.contains(textoselect)) {
                int index = FilesInFolder.indexOf(textoselect);
                listviewfiles.setSelectionFromTop(index, 0);
            }
            if (textoselect != null) {
                mFileName = folder.toString() + "/" + textoselect;
                // Probing is skipped while a new recording is being named and started, because
                // that file is not complete yet.
                if (!goingtorec) {
                    if (!textoselect.equals(getString(R.string.emptylist))) {
                        checkfile();
                    }
                }
            }

        }

        // The listeners are set again on every refresh, replacing the earlier ones, so they always
        // read the current FilesInFolder.
        listviewfiles.setOnItemClickListener((parent, view, pos, id) -> {
            textoselect = FilesInFolder.get(pos);
            infoselected.setText(textoselect);
            if (textoselect != null) {
                mFileName = folder.toString() + "/" + textoselect;
                if (!goingtorec) {
                    if (!textoselect.equals(getString(R.string.emptylist))) {
                        checkfile();
                    }
                }
            }
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putString("preflastfile", textoselect);
            editor.apply();
        });

        // A long press opens the per-file options. When the pressed file is the current selection,
        // the selection first moves to the first entry so it does not point at a file that may be
        // renamed or deleted. Returning true consumes the press so no normal click follows.
        listviewfiles.setOnItemLongClickListener((parent, view, pos, id) -> {
            selec = FilesInFolder.get(pos);
            //pos es el índice de la posición pulsada de la listview
            if (selec != null) {
                if (!selec.equals(getString(R.string.emptylist))) {
                    if (selec.equals(textoselect)) {
                        textoselect = FilesInFolder.get(0);
                        infoselected.setText(textoselect);
                        mFileName = folder.toString() + "/" + textoselect;
                        if (!goingtorec) {
                            if (!textoselect.equals(getString(R.string.emptylist))) {
                                checkfile();
                            }
                        }
                        SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
                        editor.putString("preflastfile", textoselect);
                        editor.putString("prefeditfile", selec);
                        editor.apply();
                    }
                    showoptionsFile();
                }
            }
            return true;
        });
    }

    /**
     * Name of the file last long-pressed, handed to the options screen through prefeditfile.
     */
    private String selec;

    /**
     * Stores the file name in prefeditfile and opens the per-file options screen; its result
     * brings onActivityResult back with CODIGO_ACTIVIDAD_OPTIONSFILE.
     */
    public void showoptionsFile() {
        SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        editor.putString("prefeditfile", selec);
        editor.apply();
        startActivityForResult(new Intent(MainActivity.this, act_optionsFile.class), CODIGO_ACTIVIDAD_OPTIONSFILE);
    }

    /**
     * Last directory listing made by GetFiles.
     */
    File[] files;

    /**
     * Returns entry names in listFiles order and sets listavacia. If listFiles returns null,
     * reading its length throws, and the catch shows the folder error and returns an empty list
     * while listavacia keeps its earlier value.
     */
    private ArrayList<String> GetFiles(String DirectoryPath) {
        ArrayList<String> listtemp = new ArrayList<>();

        try {
            File f = new File(DirectoryPath);
            files = f.listFiles();
            if (files.length == 0) {
                listtemp.add(getString(R.string.emptylist));
                listavacia = true;
                return listtemp;
            } else {
                for (File file : files) {
                    String filename = file.getName();
                    listtemp.add(filename);
                }
                listavacia = false;
                return listtemp;
            }
        } catch (Exception e) {
            infoauto(getString(R.string.error_updatefolder));
        }
        return listtemp;
    }

    /**
     * Decides whether the selected file holds audio from its METADATA_KEY_HAS_AUDIO value being
     * "yes", then draws its waveform. A missing value makes equals throw, so the catch reports the
     * error and filehasaudio ends false.
     */
    private void checkfile() {
        if (mplayercheckfile != null) {
            mplayercheckfile.reset();
            mplayercheckfile.release();
            mplayercheckfile = null;
        }
        mplayercheckfile = new MediaPlayer();
        Uri uri = Uri.parse(mFileName);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(getApplication(), uri);
            filehasaudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO).equals("yes");
        } catch (Exception e) {
            filehasaudio = false;
            infoauto(getString(R.string.error_checkaudio));
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
            }
            if (mplayercheckfile != null) {
                mplayercheckfile.reset();
                mplayercheckfile.release();
                mplayercheckfile = null;
            }
        }
        if (filehasaudio) {
            showWave();
        }
    }

    /**
     * In single mode the fixed waveform file is used. In list mode the selected name has ".aac"
     * swapped for ".wfd" inside the Wfd folder, so "x_D_W.aac" maps to Wfd/x_D_W.wfd.
     */
    private void showWave() {
        if (selmode == 0) {
            wfdToload = new File(getExternalFilesDir(null) + "/MicTestSingle/audiorecordtest.wfd");
        } else {
            String wfdShow = textoselect.replace(".aac", ".wfd");
            wfdToload = new File(getExternalFilesDir(null) + "/Wfd/" + wfdShow);
        }
        // A missing file zeroes all 80 bars and redraws, and CursorAWF then shows its no-waveform
        // text because the same file still does not exist.
        if (wfdToload.exists()) loadWfdFile();
        else {
            for (int i = 0; i < 80; i++) {
                wf[i] = 0;
            }
            updateCursor();
        }
    }

    /**
     * Reads 80 lines, one per bar, and replaces any value outside 0..85 with 0. A file with fewer
     * lines makes readLine return null, parseInt throws, and the catch shows an error. In that
     * case bars read so far keep their new values, later bars keep the old ones, and no redraw
     * happens.
     */
    private void loadWfdFile() {
        try {
            for (int i = 0; i < 80; i++) {
                int valor = Integer.parseInt(readLine(i));
                if (valor < 86 && valor > -1) {
                    wf[i] = valor;
                } else {
                    wf[i] = 0;
                }
            }
            updateCursor();
        } catch (Exception e) {
            infoauto(getString(R.string.error_loadwfd));
        }
    }

    /**
     * Opens the file again on every call and scans from the top to the zero-based lineNumber, so
     * loading 80 bars opens it 80 times. It returns null when the file is shorter or cannot be
     * read.
     */
    String readLine(int lineNumber) {
        try (FileInputStream fis = new FileInputStream(wfdToload)) {
            String line = null;
            int i = 0;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                while ((line = br.readLine()) != null) {
                    if (i == lineNumber) {
                        return line;
                    }
                    i++;
                }
            }
        } catch (IOException e) {
            infoauto(getString(R.string.error_loadfilewfd));
        }
        return null;
    }

    /**
     * Swaps in a new drawing view instead of invalidating the old one; the new view reads wf and
     * wfdToload when it draws.
     */
    private void updateCursor() {
        CursorAWF cursorawf = new CursorAWF(this);
        fLayWf.removeAllViews();
        fLayWf.addView(cursorawf);
    }

    /**
     * Refreshes the Bluetooth state and shows the app name and version in a toast; the version
     * literal is shown only when the package lookup fails.
     */
    public void pressmic(View view) {
        checkbtstatus();
        String versionname = "7.1";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionname = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            infoauto(getString(R.string.error_getversionname));
        }
        String info = getString(R.string.app_name) + " " + getString(R.string.version) + " " + versionname;
        infoauto(info);
    }

    /**
     * Free space is counted in whole megabytes, truncated, so 7 340 032 bytes is 7 MB. Under 5 MB
     * the dialog's only button cancels; from 5 to 9 MB its button still records; 10 MB or more
     * records without asking.
     */
    public void pressrec(View view) {
        checkbtstatus();
        final long SIZE = 1024L;
        long spaceleft = Environment.getExternalStorageDirectory().getFreeSpace();
        final long Mb = 1024 * SIZE;
        long FAvailMb = spaceleft / Mb;

        if (FAvailMb < 10) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(MainActivity.this);
            if (FAvailMb < 5) {
                alerta.setMessage(getString(R.string.nospace));
                alerta.setNegativeButton(getString(R.string.norecordok), (dialog, id) -> dialog.cancel());
            } else {
                alerta.setMessage(getString(R.string.lowspace));
                alerta.setNegativeButton(getString(R.string.norecordok), (dialog, id) -> prerec());
            }
            alerta.show();
        } else {
            prerec();
        }
    }

    /**
     * The time bar is sized to the recording length before the first tick. Single mode records
     * straight to the fixed path; list mode first builds a new name.
     */
    private void prerec() {
        timebar.setMax(recticks);

        if (selmode == 0) {
            startRecording();

        } else {
            autoname();
        }
    }

    /**
     * Builds the name from the time stamp (yyyyMMdd_HHmmss in the US locale), then _D for micmode
     * 0 or _C otherwise, then _B with Bluetooth or _W without. The .aac recording and the .wfd
     * waveform share that stem, which is what lets showWave find one from the other.
     */
    private void autoname() {

        String registro;

        String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        if (micmode == 0) registro = "_D";
        else registro = "_C";

        String reghora = fecha.concat(registro);
        if (btpresent) {
            reghora = reghora.concat("_B");
        } else {
            reghora = reghora.concat("_W");
        }

        String namehora = reghora + ".aac";
        String namewfd = reghora + ".wfd";

        mFileName = folder.toString() + "/" + namehora;
        wfdFilename = getExternalFilesDir(null) + "/Wfd/" + namewfd;

        // The new name is stored before recording starts, so the list refresh after stopRecording
        // selects the new take; a failed start clears it again.
        SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        editor.putString("preflastfile", namehora);
        editor.apply();

        goingtorec = true;

        // The list stays disabled until stopRecording, so the selection cannot change while a file
        // is being written.
        listviewfiles.setEnabled(false);

        startRecording();

        textoselect = namehora;
        infoselected.setText(textoselect);

    }

    /**
     * Switches Bluetooth to SCO and ends any playback or earlier recording, then sets up a new
     * recorder. The source has to be set before the output format, and the format before the
     * encoder and prepare, which is the order MediaRecorder accepts.
     */
    private void startRecording() {
        if (btpresent) {
            setbtrec();
        }
        if (mplayermic != null) {
            mplayermic.reset();
            stopPlaying();
        }
        if (mRecorder != null) {
            mRecorder.reset();
            stopRecording();
        }

        mRecorder = new MediaRecorder();

        try {
            if (micmode == 0) {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } else mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setOutputFile(mFileName);
            amplitude = mRecorder.getMaxAmplitude();
            // 600000 ms is 600 s, which matches the longest setting: recticks 2400 at 4 ticks per
            // second.
            mRecorder.setMaxDuration(600000);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioEncodingBitRate(192000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            // On any setup failure the recorder is released, the pending name is cleared and start
            // rebuilds the idle screen. Nothing visible has changed yet at that point, so no other
            // state has to be undone.
            infoauto(getString(R.string.error_nomic));
            mRecorder.release();
            mRecorder = null;
            goingtorec = false;

            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putString("preflastfile", "");
            editor.apply();
            start();
            return;
        }

        fLayWf.setVisibility(View.GONE);
        vumetro.setVisibility(View.VISIBLE);

        // Every recording starts from an empty sample list and tick 0, so saveWaveform only sees
        // this take.
        vuSamples.clear();
        recpos = 0;
        vumetro.setProgress(0);

        // Every control is disabled, including stop; the first tick 250 ms later turns stop back
        // on.
        btnmicrec.setEnabled(false);
        btnmicplay.setEnabled(false);
        btnmicstop.setEnabled(false);
        btnmicopt.setEnabled(false);

        if (selstyle == 0) {
            btnmicrec.setImageResource(R.drawable.btnswrecon);
        } else {
            btnmicrec.setImageResource(R.drawable.btnhwrecon);
        }

        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the ticks can update views.
        handlerrec = new Handler();
        runnablerec = new Runnable() {
            @Override
            public void run() {
                // The time bar shows the tick count, not seconds; its maximum was set to recticks
                // in prerec.
                timebar.setProgress(recpos);

                if (recpos < recticks) {
                    if (recpos == 1) btnmicstop.setEnabled(true);   //habilitar el botón stop solo cuando rec-on
                    // getMaxAmplitude returns the peak since its previous call, so each tick
                    // measures only its own 250 ms.
                    amplitude = mRecorder.getMaxAmplitude();
                    if (amplitude < 50) amplitude = 52;
                    if (amplitude > 31700) amplitude = 31700;
                    // Maps amplitude to a bar value. It is clamped to 52..31700, so db =
                    // floor(30·log10(amplitude+1)) − 50 runs from 1 (amplitude 52: 30·1.724 = 51.7
                    // → 51 − 50) to 85 (amplitude 31700: 30·4.501 = 135.0 → 135 − 50). loadWfdFile
                    // accepts only 0..85, so both ranges must change together.
                    db = (int) (30 * Math.log10(amplitude + 1));
                    db = db - 50;
                    vumetro.setProgress(db);

                    // The sample from tick 0 is skipped. A recording of recticks ticks therefore
                    // stores recticks − 1 values; for example 31 for recticks = 32.
                    if (recpos > 0) vuSamples.add(db);

                    // Remaining whole seconds at 4 ticks per second, with 2 ticks added before
                    // dividing. For recticks = 32: tick 0 shows (34 − 0)/4 = 8, tick 31 shows
                    // 3/4 = 0.
                    int sseg = (recticks + 2 - recpos) / 4;
                    infopanel.setText(getString(R.string.rec).concat(" ").concat(String.valueOf(sseg)).concat(" s."));
                } else {
                    // Only the tick where recpos equals recticks stops and resets. Calling
                    // stopRecording here and in pressstop is safe because pressstop removes the
                    // pending callback first.
                    if (recpos == recticks) {
                        stopRecording();
                        setinicial();
                    }
                }
                recpos++;
                if (recpos <= recticks) {
                    // One tick every 250 ms, so recticks ticks last recticks/4 seconds. The last
                    // post happens when recpos reaches recticks, and that run stops the recording
                    // and then ends the loop.
                    handlerrec.postDelayed(this, 250);
                }
            }
        };
        // The first tick runs as soon as the main thread is free, not after 250 ms.
        handlerrec.post(runnablerec);
    }

    /**
     * Builds the 80 bars from this take's samples and writes them to wfdFilename. With no samples
     * at all, every bar gets 10.
     */
    private void saveWaveform() {
        // The first sample is set to half the second one, for example 40 gives 20.
        if (vuSamples.size() > 1) { //eliminar el primer valor  (es ruido del inicio de mrec)
            vuSamples.set(0, vuSamples.get(1) / 2);
        }
        //vaciar array wf
        for (int ww = 0; ww < 80; ww++) {
            wf[ww] = 0;
        }
        // Example with 31 samples: M = 31000, step 387; column 79 reads index 387·79/1000 = 30.
        // With 2399 samples (recticks 2400): step 29987, column 79 reads index 2368. Fewer than 80
        // samples means repeated values.
        int M = vuSamples.size() * 1000;
        for (int v = 0; v < 80; v++) {
            int index = M / 80;
            index *= v;
            index /= 1000;
            if (index < vuSamples.size() && vuSamples.get(index) != null) {
                wf[v] = vuSamples.get(index);
            } else {
                wf[v] = 10;
            }
        }
        saveDatafile();
    }

    /**
     * Writes 80 lines of one integer each, in the format readLine and loadWfdFile expect;
     * FileWriter replaces any earlier file at the same path.
     */
    private void saveDatafile() {
        try (FileWriter writer = new FileWriter(wfdFilename)) {
            for (int i = 0; i < 80; i++) {
                writer.append(String.valueOf(wf[i]));
                writer.append("\n");
            }
            writer.flush();
        } catch (IOException e) {
            infoauto(getString(R.string.error_savefilewfd));
        }
    }

    /**
     * Swaps the meter back for the waveform, saves it, and refreshes the display. The recorder is
     * then stopped and released, and Bluetooth goes back to playback routing.
     */
    private void stopRecording() {
        fLayWf.setVisibility(View.VISIBLE);
        vumetro.setVisibility(View.GONE);
        // The waveform is written before the list refresh is queued, so checkfile and showWave
        // find the new .wfd.
        saveWaveform();
        if (selmode == 0) {
            showWave();
        }
        goingtorec = false;
        // The refresh is posted with a 50 ms delay, so it runs after this method has stopped the
        // recorder and the new file is complete when checkfile reads its metadata. goingtorec is
        // already false by then, so the probe is not skipped.
        if (selmode == 1) {
            updatedelayed(50);
        }
        listviewfiles.setEnabled(true);
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        if (btpresent || btrec) {
            setbtplay();
        }
    }

    /**
     * Runs updatefilelist on the main looper after milisecs; a new Handler is made on every call.
     */
    public void updatedelayed(int milisecs) {
        Handler handler = new Handler();
        handler.postDelayed(this::updatefilelist, milisecs);
    }

    /**
     * Single mode plays any existing file; list mode also needs the last checkfile to have found
     * audio. A null path or a missing file only shows the no-recording message.
     */
    public void pressplay(View view) {
        if (mFileName != null) {
            File file = new File(mFileName);
            if (file.exists()) {
                if (selmode == 0) {
                    startPlaying();
                    hidemic();
                } else {
                    if (filehasaudio) {
                        startPlaying();
                        hidemic();
                    } else infoauto(getString(R.string.error_checkaudio));
                }
            } else {
                infoauto(getString(R.string.norecordmes));
            }
        } else {
            infoauto(getString(R.string.norecordmes));
        }
    }

    /**
     * Slides the microphone image down by its own measured height while playback runs; showmic
     * reverses this.
     */
    private void hidemic() {
        int down = imgmic.getMeasuredHeight();
        imgmic.setTranslationY(0);
        imgmic.animate().translationY(down).setDuration(250);
    }

    /**
     * The promotion check is chained to the end of the animation, so it can only appear after the
     * image is back in place.
     */
    private void showmic() {
        int up = imgmic.getMeasuredHeight();
        imgmic.setTranslationY(up);
        imgmic.animate().translationY(0).setDuration(250).withEndAction(this::checkProInfo);
    }

    /**
     * Ends any recording or playback, reads the file's duration and starts playing. playticks is
     * that duration in 250 ms ticks with the remainder dropped: 8000 ms gives 32 and 8100 ms also
     * gives 32.
     */
    private void startPlaying() {
        if (mplayermic != null) {
            mplayermic.reset();
            stopPlaying();
        }
        if (mRecorder != null) {
            mRecorder.reset();
            stopRecording();
        }
        mplayermic = new MediaPlayer();

        try {
            Uri uri = Uri.parse(mFileName);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(getApplication(), uri);
            int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mmr.release();

            mplayermic.setDataSource(mFileName);
            mplayermic.prepare();
            mplayermic.start();

            playticks = duration / 250; //duración del tema en milisegundos dividida en intervalos de 250 mseg
            timebar.setMax(playticks);
        } catch (Exception e) {
            // A failure in metadata, setDataSource or prepare releases the player and lets start
            // rebuild the idle screen.
            infoauto(getString(R.string.error_playaudio));
            mplayermic.release();
            mplayermic = null;
            start();
            return;
        }

        playpos = 0;

        // Stop stays enabled during playback so pressstop can end it at once.
        btnmicrec.setEnabled(false);
        btnmicplay.setEnabled(false);
        btnmicopt.setEnabled(false);

        if (selstyle == 0) {
            btnmicplay.setImageResource(R.drawable.btnswplayon);
        } else {
            btnmicplay.setImageResource(R.drawable.btnhwplayon);
        }

        handlerplay = new Handler();
        runnableplay = new Runnable() {
            @Override
            public void run() {
                timebar.setProgress(playpos);

                if (playpos < playticks) {
                    // Same countdown as recording: with playticks 32, tick 0 shows 34/4 = 8 s. A
                    // file shorter than 250 ms gives playticks 0, so the very first tick stops
                    // playback.
                    int sseg = (playticks + 2 - playpos) / 4;
                    infopanel.setText(getString(R.string.play).concat(" ").concat(String.valueOf(sseg)).concat(" s."));
                } else {
                    // Only the tick that reaches playticks stops playback, resets the controls and
                    // brings the microphone image back; it is also the last tick posted.
                    if (playpos == playticks) {
                        stopPlaying();
                        setinicial();
                        showmic();
                    }
                }
                playpos++;
                if (playpos <= playticks) {
                    handlerplay.postDelayed(this, 250);
                }
            }
        };
        handlerplay.post(runnableplay);
    }

    /**
     * Each branch removes its pending tick before stopping, so the loop cannot stop or reset a
     * second time. The two branches are independent because at most one of the two objects is
     * expected to be non-null.
     */
    public void pressstop(View view) {
        if (mplayermic != null) {
            handlerplay.removeCallbacks(runnableplay);
            stopPlaying();
            setinicial();
            showmic();
        }
        if (mRecorder != null) {
            handlerrec.removeCallbacks(runnablerec);
            stopRecording();
            setinicial();
        }
    }

    /**
     * Restores the idle state shared by both loops: bars at zero, every button enabled, non-active
     * images for the current style, and the ready text.
     */
    private void setinicial() {
        vumetro.setProgress(0);
        timebar.setProgress(0);

        btnmicrec.setEnabled(true);
        btnmicplay.setEnabled(true);
        btnmicstop.setEnabled(true);
        btnmicopt.setEnabled(true);

        if (selstyle == 0) {
            btnmicplay.setImageResource(R.drawable.btnswplay);
            btnmicrec.setImageResource(R.drawable.btnswrec);
        } else {
            btnmicplay.setImageResource(R.drawable.btnhwplay);
            btnmicrec.setImageResource(R.drawable.btnhwrec);
        }
        infopanel.setText(R.string.ready);
    }

    /**
     * Releases the player without stop(); callers remove the tick callback themselves.
     */
    private void stopPlaying() {
        if (mplayermic != null) {
            mplayermic.release();
            mplayermic = null;
        }
    }

    /**
     * Releases the recorder and player directly. onPause normally runs first and has already
     * stopped and cleared both through their tick handlers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mplayermic != null) {
            mplayermic.release();
            mplayermic = null;
        }
    }

    /**
     * The guard stops a second options screen from opening before the first returns. The current
     * style is saved in theme so the return can tell whether it changed.
     */
    public void optbox(View v) {
        if (!optactivated) {
            SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
            theme = prefs.getInt("prefselstyle", 0);
            Intent inten = new Intent(MainActivity.this, showopt.class);
            startActivityForResult(inten, 1);
            optactivated = true;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from optbox; it has the same value as RequestPermissionCode, but
        // permission results arrive through a different callback.
        if (requestCode == 1) {
            // Both RESULT_OK and RESULT_CANCELED clear optactivated so the options screen can open
            // again.
            if (resultCode == RESULT_OK) {
                // All four option values are re-read and applied before a possible recreate, so
                // the folder and recording length match the new settings.
                SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
                seltime = prefs.getInt("preftime", 1);
                selmode = prefs.getInt("prefmode", 1);
                micmode = prefs.getInt("prefmicmode", 0);
                selstyle = prefs.getInt("prefselstyle", 0);

                updateoptions();

                optactivated = false;

                if (selstyle != theme) {
                    // recreate is posted to the main looper so it runs after this callback
                    // returns; suppressing the transition keeps the style switch from animating.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        recreate();
                        overridePendingTransition(0, 0);
                    });
                }

            }
            if (resultCode == RESULT_CANCELED) {
                optactivated = false;
            }
        } else {
            if (requestCode == CODIGO_ACTIVIDAD_OPTIONSFILE) {
                updatefilelist();
            }
        }
    }

    /**
     * Applies the current style to every control and sets the list row layout. It then turns
     * seltime into recticks and prepares the folder and paths for the current mode, refreshing the
     * list or the single waveform.
     */
    private void updateoptions() {
        if (selstyle == 0) {
            btnmicrec.setImageResource(R.drawable.btnswrec);
            btnmicplay.setImageResource(R.drawable.btnswplay);
            btnmicstop.setImageResource(R.drawable.btnswstop);
            btnmicopt.setImageResource(R.drawable.btnswopt);

            laytotal.setBackgroundResource(R.drawable.bgswcolor);

            bloqueB.setBackgroundResource(R.drawable.labelswpanel);

            listviewfiles.setBackgroundColor(0xffeeeeee);

            tv_rec.setTextColor(Color.DKGRAY);
            tv_play.setTextColor(Color.DKGRAY);
            tv_stop.setTextColor(Color.DKGRAY);
            tv_opt.setTextColor(Color.DKGRAY);

            tv_bt1.setTextColor(Color.DKGRAY);
            tv_bt2.setTextColor(Color.DKGRAY);
            tv_bt3.setTextColor(Color.DKGRAY);

            infopanel.setBackgroundResource(R.drawable.swlabel);
            infopanel.setTextColor(Color.DKGRAY);

            infoselected.setBackgroundResource(R.drawable.swlabel);
            infoselected.setTextColor(Color.DKGRAY);

            itemline = R.layout.spinnerswitem;

            timebar.setBackgroundColor(Color.WHITE);
            vumetro.setBackgroundColor(Color.WHITE);

        } else {
            btnmicrec.setImageResource(R.drawable.btnhwrec);
            btnmicplay.setImageResource(R.drawable.btnhwplay);
            btnmicstop.setImageResource(R.drawable.btnhwstop);
            btnmicopt.setImageResource(R.drawable.btnhwopt);

            laytotal.setBackgroundResource(R.drawable.bghwcolor);

            bloqueB.setBackgroundResource(R.drawable.labelhwpanel);

            listviewfiles.setBackgroundColor(0x22ffffff);

            tv_rec.setTextColor(Color.LTGRAY);
            tv_play.setTextColor(Color.LTGRAY);
            tv_stop.setTextColor(Color.LTGRAY);
            tv_opt.setTextColor(Color.LTGRAY);

            tv_bt1.setTextColor(Color.LTGRAY);
            tv_bt2.setTextColor(Color.LTGRAY);
            tv_bt3.setTextColor(Color.LTGRAY);

            infopanel.setBackgroundResource(R.drawable.hwlabel);
            infopanel.setTextColor(Color.BLACK);

            infoselected.setBackgroundResource(R.drawable.hwlabel);
            infoselected.setTextColor(Color.BLACK);

            itemline = R.layout.spinnerhwitem;

            timebar.setBackgroundColor(Color.BLACK);
            vumetro.setBackgroundColor(Color.BLACK);

        }

        // Ticks of 250 ms: 20 → 5 s, 32 → 8 s, 80 → 20 s, 2400 → 600 s. Any other stored value
        // leaves recticks as it was.
        if (seltime == 0) {
            recticks = 20;  //segundos'= recticks/4
        }
        if (seltime == 1) {
            recticks = 32;  //segundos'= recticks/4
        }
        if (seltime == 2) {
            recticks = 80;  //segundos'= recticks/4
        }
        if (seltime == 3) {
            recticks = 2400;  //segundos'= recticks/4
        }
        // The time bar maximum is set here too, so it matches a new length before the next
        // recording.
        timebar.setMax(recticks);

        if (selmode == 0) {
            try {
                // mkdir creates only the last folder level; the app's external files directory
                // above it is expected to exist already.
                folder = new File(getExternalFilesDir(null) + "/MicTestSingle");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                // Single mode always records over the same file, so its waveform file is fixed
                // too, and the list is hidden.
                mFileName = folder.toString() + "/audiorecordtest.aac";
                wfdFilename = getExternalFilesDir(null) + "/MicTestSingle/audiorecordtest.wfd";

                listviewfiles.setVisibility(View.INVISIBLE);
                infoselected.setVisibility(View.INVISIBLE);

            } catch (IllegalStateException e) {
                infoauto(getString(R.string.error_makepathsingle));
            }
            showWave(); //mostrar el wfd si existe
        }
        if (selmode == 1) {
            try {
                folder = new File(getExternalFilesDir(null) + "/MicTest");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                File folder2 = new File(getExternalFilesDir(null) + "/Wfd");
                if (!folder2.exists()) {
                    folder2.mkdir();
                }

                // The list is loaded before it is shown, so listavacia is already up to date for
                // the placeholder text below.
                updatefilelist();

                listviewfiles.setVisibility(View.VISIBLE);
                infoselected.setVisibility(View.VISIBLE);
                if (listavacia) infoselected.setText(getString(R.string.emptylist));

            } catch (IllegalStateException e) {
                infoauto(getString(R.string.error_makepathrec));
            }
        }

    }

    /**
     * An active recording or playback is stopped when the activity leaves the foreground, removing
     * the pending tick first. A recording cut short this way is still finished and its waveform
     * saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mplayermic != null) {
            handlerplay.removeCallbacks(runnableplay);
            stopPlaying();
            setinicial();
        }
        if (mRecorder != null) {
            handlerrec.removeCallbacks(runnablerec);
            stopRecording();
            setinicial();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
     * as when the permission was refused before start ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy(); //Always call the superclass
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            infoauto(getString(R.string.error_btunregister));
        }
    }

    /**
     * First intro step; its button stores progress 1 and opens the second step, so reopening the
     * app later resumes at the next unseen step.
     */
    private void infoinicial1() {
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.steps1, null);
        android.app.AlertDialog.Builder alerta;
        alerta = new android.app.AlertDialog.Builder(this);
        alerta.setView(contentView);

        alerta.setPositiveButton(getString(R.string.next), (dialog, id) -> {
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putInt("prefwatched", 1);
            editor.apply();
            infoinicial2();
        });
        alerta.show();
    }

    /**
     * Second intro step; its button stores progress 2 and opens the third.
     */
    private void infoinicial2() {
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.steps2, null);
        android.app.AlertDialog.Builder alerta;
        alerta = new android.app.AlertDialog.Builder(this);
        alerta.setView(contentView);

        alerta.setPositiveButton(getString(R.string.next), (dialog, id) -> {
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putInt("prefwatched", 2);
            editor.apply();
            infoinicial3();
        });
        alerta.show();
    }

    /**
     * Last intro step; its button stores progress 3 and clears preffirstfive, so later launches
     * skip the intro and start checking for the promotion.
     */
    private void infoinicial3() {
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.steps3, null);
        android.app.AlertDialog.Builder alerta;
        alerta = new android.app.AlertDialog.Builder(this);
        alerta.setView(contentView);

        alerta.setPositiveButton(getString(R.string.cerrar), (dialog, id) -> {
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putInt("prefwatched", 3);
            editor.putBoolean("preffirstfive", false);
            editor.apply();
            dialog.cancel();
        });
        alerta.show();
    }

    /**
     * Both buttons store prefprowatched before dismissing, so the dialog does not return in later
     * sessions. The download button also opens the store page through ACTION_VIEW.
     */
    private void infoproapp() {
        @SuppressLint("InflateParams") View v = LayoutInflater.from(this).inflate(R.layout.showproapp, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(v);

        Button notnowButton = v.findViewById(R.id.btn_notnow);
        Button downloadButton = v.findViewById(R.id.btn_download);

        AlertDialog dialog = dialogBuilder.create();

        notnowButton.setOnClickListener(vw -> {
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putBoolean("prefprowatched", true);
            editor.apply();
            dialog.dismiss();
        });

        downloadButton.setOnClickListener(vw -> {
            SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
            editor.putBoolean("prefprowatched", true);
            editor.apply();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=minebex.com.mictestpro"));
            startActivity(intent);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows tinfo in a long toast built from the custom toastinfoauto layout, centred vertically.
     */
    private void infoauto(String tinfo) {
        View layoutauto = getLayoutInflater().inflate(R.layout.toastinfoauto, null);
        Toast auto = new Toast(getApplicationContext());
        TextView txtauto = layoutauto.findViewById(R.id.toasttext);
        txtauto.setText(tinfo);
        auto.setView(layoutauto);
        auto.setGravity(Gravity.CENTER_VERTICAL, 1, 0);
        auto.setDuration(Toast.LENGTH_LONG);
        auto.show();
    }

    /**
     * Redraws from the shared wf array and the current wfdToload on every draw; updateCursor adds
     * a fresh instance to fLayWf each time.
     */
    class CursorAWF extends View {
        public CursorAWF(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int rectW = width / 80;
            int diff = width - (80 * rectW);
            int diffdiv2 = diff / 2;
            int rectMidY = height / 2;
            int half = rectW / 2;

            pincel1.setColor(0xff34d315);
            pincel1.setStrokeWidth(half);

            if (selstyle == 0) {
                canvas.drawColor(Color.WHITE);
            } else {
                canvas.drawColor(Color.BLACK);
            }

            if (wfdToload.exists()) {
                // Bar 0 is not drawn. Each bar reaches wf[n]·height/220 + 1 above and below the
                // middle: height 300 and wf 85 give 25500/220 = 115, plus 1 = 116.
                for (int n = 1; n < 80; n++) {
                    int rectH1 = (wf[n] * height / 220) + 1;
                    float cf = n * rectW + diffdiv2;
                    canvas.drawLine(cf, rectMidY - rectH1, cf, rectMidY + rectH1, pincel1);
                }
            } else {
                // Without a waveform file the message is drawn centred in the same green, at a
                // text size of one twentieth of the width, with its baseline 10 px below the
                // middle.
                int tamletra = width / 20;
                int centro = width / 2;
                pincel1.setTextAlign(Paint.Align.CENTER);
                pincel1.setTextSize(tamletra);
                pincel1.setFakeBoldText(true);
                canvas.drawText(getString(R.string.not_wfd_display), centro, rectMidY + 10, pincel1);
            }
        }
    }

}
