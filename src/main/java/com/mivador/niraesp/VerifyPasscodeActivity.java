/*
 * Asks for a four-digit passcode twice and, when both entries match, saves it through Info and
 * closes. Each time the field reaches four characters, afterTextChanged advances the State
 * counter, keeps or compares the entry, and clears the field. The activity finishes whenever it is
 * paused.
 */
package com.mivador.niraesp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class VerifyPasscodeActivity extends AppCompatActivity implements TextWatcher {

    public static final int Type_Default = 0;
    public static final String Key = "Type";
    public static final int Type_NewPasscode = 1;
    public static final int Type_ChangePasscode = 2;

    /**
     * Read from the launching intent under Key. Only Type_NewPasscode changes the prompt; any
     * other value shows the new-passcode text.
     */
    int Type;
    ActionBar actionBar;
    /**
     * First four-digit entry, held until a confirmation matches it.
     */
    String Temp;
    TextView Txt;
    EditText Pass;

    Info info;
    ColorStateList TempColor;

    /**
     * Number of accepted entries: 0 before the first entry, 1 while waiting for the confirmation.
     */
    int State = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        info = new Info(this);
        // Language and theme must be set before super.onCreate and setContentView so that the
        // inflated layout uses them.
        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_passcode);

        Type = getIntent().getIntExtra(Key, Type_Default);

        Txt = findViewById(R.id.Txt_Status);
        Pass = findViewById(R.id.ET_Pass);
        Pass.addTextChangedListener(this);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            ((TextView) actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_Settings_PasswordProtect);
        }

        if (Type == Type_NewPasscode) {
            Txt.setText(R.string.Txt_PassProtect_EnterAPasscode);
        } else {
            Txt.setText(R.string.Txt_PassProtect_EnterNewPasscode);
        }

        // Captured after the prompt is set, so the theme's own text colour is saved for restoring
        // after the red flash.
        TempColor = Txt.getTextColors();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the screen without saving.
        finish();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only a length of exactly four starts a step; shorter input is left alone.
        if (s.length() == 4) {
            switch (++State) {
                case 1: {
                    Temp = Pass.getText().toString();

                    Txt.setText(R.string.Txt_PassProtect_ReEnterPasscode);

                }
                break;
                case 2: {
                    if (Temp.equals(Pass.getText().toString())) {
                        info.setPasscodeLock(Pass.getText().toString());
                        finish();
                    } else {
                        // Dropping back to 1 keeps the first entry, so the next four digits are
                        // compared with it again. For example, 1234 then 1243 shows the error and
                        // waits for another confirmation of 1234.
                        State--;
                        Toast.makeText(this, R.string.Txt_Error_Passcode, Toast.LENGTH_SHORT).show();
                        Txt.setTextColor(Color.RED);
                        // Turns the prompt red for 1000 ms, then restores the captured colour.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Txt.setTextColor(TempColor);
                            }
                        }, 1000);
                    }
                }
                break;
            }

            // Clear the field without re-triggering this watcher
            Pass.removeTextChangedListener(this);
            Pass.setText("");
            Pass.addTextChangedListener(this);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen, even briefly, abandons a half-entered passcode.
        finish();
        super.onPause();
    }
}
