/*
 * Settings screen that turns the app passcode lock on or off and opens the change-passcode flow.
 * The checkbox mirrors whether Info holds a non-empty passcode: onResume sets it from storage,
 * unchecking clears the stored passcode, and checking it with none stored starts
 * VerifyPasscodeActivity to create one. The label button toggles the checkbox, and the change
 * button acts only while the lock is on.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class PassProtectActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    // Layout Views
    CheckBox PasscodeLock;
    Button PassCode, ChangePasscode;
    ActionBar actionBar;

    // Class Values
    String Passcode;
    Info info;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        info = new Info(this);
        // Language and theme are applied before super.onCreate and setContentView, so the layout
        // is inflated with them.
        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_protect);

        PasscodeLock = findViewById(R.id.Sw_PassCodeLock);
        PassCode = findViewById(R.id.Btn_Txt);
        ChangePasscode = findViewById(R.id.Btn_ChangePassCode);

        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            TextView Title = actionBar.getCustomView().findViewById(R.id.Title);
            Title.setText(R.string.Txt_Settings_PasswordProtect);
        }

        ChangePasscode.setOnClickListener(this);
        PasscodeLock.setOnCheckedChangeListener(this);
        PasscodeLock.setButtonDrawable(R.drawable.checkbox);
        // Tapping the label toggles the checkbox, which fires onCheckedChanged just as a direct
        // tap does.
        PassCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.Btn_Txt)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PasscodeLock.toggle();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, including the up arrow, closes the screen.
        finish();
        return true;
    }

    @Override
    protected void onResume()
    {
        // Read again on each resume so the box shows what VerifyPasscodeActivity saved. If
        // creating a passcode was abandoned, the stored value is still empty and the box goes back
        // to unchecked.
        Passcode = info.getPasscodeLock();
        if (!Passcode.equals(""))
        {
            PasscodeLock.setChecked(true);
            ChangePasscode.setEnabled(true);
        }
        else
        {
            PasscodeLock.setChecked(false);
            ChangePasscode.setEnabled(false);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        // Only ChangePasscode uses this listener, and it opens the change flow only while the lock
        // is on.
        if (PasscodeLock.isChecked())
        {
            Intent x = new Intent(this, VerifyPasscodeActivity.class);
            x.putExtra(VerifyPasscodeActivity.Key, VerifyPasscodeActivity.Type_ChangePasscode);
            startActivity(x);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unchecking erases the stored passcode and disables the change button.
        if (!isChecked)
        {
            info.setPasscodeLock("");
            ChangePasscode.setEnabled(isChecked);
        }
        else
        {
            // The setChecked(true) call in onResume also lands here; the stored passcode is
            // non-empty then, so the new-passcode screen does not open again.
            if (info.getPasscodeLock().equals(""))
            {
                Intent x = new Intent(this, VerifyPasscodeActivity.class);
                x.putExtra(VerifyPasscodeActivity.Key, VerifyPasscodeActivity.Type_NewPasscode);
                startActivity(x);
            }
        }
    }
}
