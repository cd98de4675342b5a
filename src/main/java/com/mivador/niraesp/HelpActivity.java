/*
 * Lists help page titles filtered by account role and opens ShowHelpActivity for the tapped page.
 * The role is read from Info before the list is built. getPageTitles returns the whole Help_Title
 * array for a master admin and a leading slice of it for anyone else. Because the list is always a
 * prefix of the array, a row position is also the page index in the full array, which onItemClick
 * sends along with the title.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivador.niraesp.CustomViews.ListAdapter;

public class HelpActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView list;
    private ActionBar actionBar;
    private AccountType accountType;
    /**
     * Number of leading titles shown to plain users; an Unknown role gets this count as well.
     */
    private static final int User_Index=1;
    /**
     * Number of leading titles shown to admins; Help_Title must hold at least this many entries or
     * the copy loop in getPageTitles goes out of bounds.
     */
    private static final int Admin_Index=4;
    private static final int Master_Index=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        Info info=new Info(this);
        accountType=info.getAccountType();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ListAdapter adapter=new ListAdapter(this);
        list=findViewById(R.id.List);
        adapter.setShowImage(false);
        adapter.setTextColor(0xffffffff);
        adapter.add(getPageTitles(),-1);
        list.setAdapter(adapter);

        actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            ((TextView)actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_Settings_Help);
        }

        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen, which covers the home-as-up arrow set up in onCreate.
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent x=new Intent(this,ShowHelpActivity.class);
        x.putExtra("Page",position);
        x.putExtra("Title",getPageTitle(position));
        startActivity(x);
    }

    private String getPageTitle(int Page){
        return getResources().getStringArray(R.array.Help_Title)[Page];
    }

    // Only the first pages of the help apply to admins and plain users
    private String[] getPageTitles(){
        String[] src=getResources().getStringArray(R.array.Help_Title);
        if (accountType==AccountType.MasterAdmin)
            return src;

        String[] temp;
        if (accountType==AccountType.Admin)
            temp=new String[Admin_Index];
        else
            temp=new String[User_Index];
        // Copies src[0] to src[temp.length-1]; an admin, for example, gets indices 0 to 3.
        for (int i=0;i<temp.length;i++)
            temp[i]=src[i];
        return temp;
    }
}
