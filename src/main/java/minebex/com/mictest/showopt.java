/*
 * Lets the user pick four settings from spinners filled with string arrays, each preselected from
 * its stored value, and writes the chosen positions back under the same keys only when OK is
 * pressed. onCreate must set itemline before building any spinner, because setspinner reads it for
 * every adapter.
 */
package minebex.com.mictest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Options: record length (preftime), mode (prefmode), mic source (prefmicmode) and style
 * (prefselstyle), stored in "general". OK saves them and returns RESULT_OK; Cancel and Back save
 * nothing and return RESULT_CANCELED.
 */
public class showopt extends AppCompatActivity {
    private Spinner spintime, spinmode, spinmicmode, spinstyle;
    private int itemline;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.showopt);

        // Defaults as MainActivity reads them.
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        // The style stored when this screen opens decides the item layout for all four spinners,
        // so a newly chosen style shows here only on the next opening.
        if (prefs.getInt("prefselstyle", 0) == 0) {
            itemline = R.layout.spinnerswitem;
        } else {
            itemline = R.layout.spinnerhwitem;
        }
        spintime = setspinner(R.id.spintime, R.array.times, prefs.getInt("preftime", 1));
        spinmode = setspinner(R.id.spinmode, R.array.modes, prefs.getInt("prefmode", 1));
        spinmicmode = setspinner(R.id.spinmicmode, R.array.micmodes, prefs.getInt("prefmicmode", 0));
        spinstyle = setspinner(R.id.spinstyle, R.array.styles, prefs.getInt("prefselstyle", 0));
    }

    /**
     * Fills the spinner with the array's strings and selects value as a position, since stored
     * values are positions in these arrays, as pressok writes them.
     */
    private Spinner setspinner(int id, int choices, int value) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(this, itemline, getResources().getStringArray(choices)));
        spinner.setSelection(value);
        return spinner;
    }

    /**
     * Each spinner's selected position is written as the stored int, so reordering an array's
     * entries changes what saved values mean.
     */
    public void pressok(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
        editor.putInt("preftime", spintime.getSelectedItemPosition());
        editor.putInt("prefmode", spinmode.getSelectedItemPosition());
        editor.putInt("prefmicmode", spinmicmode.getSelectedItemPosition());
        editor.putInt("prefselstyle", spinstyle.getSelectedItemPosition());
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nothing is written here, so the stored values stay as they were before the screen opened.
     */
    public void presscancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
