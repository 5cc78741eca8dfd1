package minebex.com.mictest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Options for the recording stored under "prefeditfile": delete it with its waveform, or copy it
 * to the public Downloads folder. MainActivity refreshes its list on return, whatever was done.
 */
public class act_optionsFile extends AppCompatActivity {
    private String editfile;
    private File recording;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.optionsfile);

        editfile = getSharedPreferences("general", Context.MODE_PRIVATE).getString("prefeditfile", "");
        TextView tv_editfile = findViewById(R.id.tv_editfile);
        tv_editfile.setText(editfile);
        recording = new File(getExternalFilesDir(null) + "/MicTest/" + editfile);
    }

    public void pressdelete(View view) {
        // X.aac in MicTest and its waveform X.wfd in Wfd, as MainActivity pairs them.
        recording.delete();
        new File(getExternalFilesDir(null) + "/Wfd/" + editfile.replace(".aac", ".wfd")).delete();

        // A deleted selection is cleared so that the refreshed list selects its first entry.
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        if (editfile.equals(prefs.getString("preflastfile", ""))) {
            prefs.edit().putString("preflastfile", "").apply();
        }
        setResult(RESULT_OK);
        finish();
    }

    public void presscopy(View view) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dst = new File(downloads, editfile);
        try {
            downloads.mkdirs();
            MainActivity.copy(recording, dst);
            Toast.makeText(this, getString(R.string.copied, dst.getPath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_copy, Toast.LENGTH_LONG).show();
        }
        setResult(RESULT_OK);
        finish();
    }

    public void presscancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
