/*
 * Implements a four-digit passcode keypad that opens MainActivity when the entry matches the
 * passcode saved in Info. Each digit button appends to realPass and puts an asterisk in the next
 * of the four Pass fields, with passIndex counting the digits entered. R removes the last digit
 * and C clears all of them. When the fourth digit arrives the entry is checked at once. A match
 * starts MainActivity with the Key extra set to true and finishes this screen; a mismatch clears
 * the fields and shows an error toast.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CheckPasscodeActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Intent extra name, also set by LoginActivity when it opens MainActivity.
     */
    public static final String Key = "Key";
    private static final String PChar = "*";
    private static final char EChar = ' ';
    private static final String ESTR = "";
    /**
     * Count of digits entered, 0 to 4; it is also the index of the next Pass field to fill.
     */
    int passIndex = 0;
    private String realPass = "";
    Info info;
    /**
     * Ten digit buttons plus R (delete last) and C (clear); every one is routed to onClick.
     */
    Button[] Btns = new Button[12];
    RelativeLayout checkLayout;
    TextView[] Pass = new TextView[4];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        info = new Info(this);
        Utils.checkLanguage(this);
        Utils.checkThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_passcode);
        Pass[0] = findViewById(R.id.Txt_Pass1);
        Pass[1] = findViewById(R.id.Txt_Pass2);
        Pass[2] = findViewById(R.id.Txt_Pass3);
        Pass[3] = findViewById(R.id.Txt_Pass4);
        Btns[0] = findViewById(R.id.Btn_0);
        Btns[1] = findViewById(R.id.Btn_1);
        Btns[2] = findViewById(R.id.Btn_2);
        Btns[3] = findViewById(R.id.Btn_3);
        Btns[4] = findViewById(R.id.Btn_4);
        Btns[5] = findViewById(R.id.Btn_5);
        Btns[6] = findViewById(R.id.Btn_6);
        Btns[7] = findViewById(R.id.Btn_7);
        Btns[8] = findViewById(R.id.Btn_8);
        Btns[9] = findViewById(R.id.Btn_9);
        Btns[10] = findViewById(R.id.Btn_R);
        Btns[11] = findViewById(R.id.Btn_C);
        for (Button btn : Btns)
            btn.setOnClickListener(this);
        checkLayout = findViewById(R.id.CheckPassLayout);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void removePass()
    {
        // At zero nothing has been entered, so there is nothing to reset.
        if (passIndex > 0)
        {
            passIndex = 0;
            Pass[0].setText(ESTR);
            Pass[1].setText(ESTR);
            Pass[2].setText(ESTR);
            Pass[3].setText(ESTR);
            realPass = ESTR;
        }
    }

    @Override
    public void onClick(View v)
    {
        char c = EChar;
        int id = v.getId();
        switch (id)
        {
            case R.id.Btn_0:
                c = '0';
                break;
            case R.id.Btn_1:
                c = '1';
                break;
            case R.id.Btn_2:
                c = '2';
                break;
            case R.id.Btn_3:
                c = '3';
                break;
            case R.id.Btn_4:
                c = '4';
                break;
            case R.id.Btn_5:
                c = '5';
                break;
            case R.id.Btn_6:
                c = '6';
                break;
            case R.id.Btn_7:
                c = '7';
                break;
            case R.id.Btn_8:
                c = '8';
                break;
            case R.id.Btn_9:
                c = '9';
                break;
            case R.id.Btn_R:
                if (passIndex > 0)
                {
                    // Pre-decrement steps back to the last filled field; for example with "123"
                    // entered, passIndex goes from 3 to 2, Pass[2] is blanked and realPass becomes
                    // "12".
                    Pass[--passIndex].setText(ESTR);
                    realPass = realPass.substring(0, passIndex);
                }
                break;
            case R.id.Btn_C:
                removePass();
                break;

        }
        // Only digit buttons reach here, and each of them set c in the switch, so c is always one
        // of '0' to '9'.
        if (id != R.id.Btn_C && id != R.id.Btn_R)
        {
            Pass[passIndex++].setText(PChar);
            realPass += c;
            // At four digits the entry is checked, and then either this screen finishes or
            // removePass resets passIndex to 0, so the next digit starts over at Pass[0].
            if (passIndex == 4)
            {
                if (info.getPasscodeLock().equals(realPass))
                {
                    Intent x = new Intent(this, MainActivity.class);
                    x.putExtra(Key, true);
                    startActivity(x);
                    finish();
                } else
                {
                    removePass();
                    Toast.makeText(this, R.string.Txt_Error_EnterPasscode, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
