/*
 * Shows an about screen as a list of three web links followed by one phone row, and reacts to taps
 * on them. onCreate fills a ListAdapter from the Links array in order and then appends the phone
 * row. Rows 0 to Links.length-1 therefore match array indices, and the last row is always the
 * phone entry. onItemClick relies on that order to choose between opening a link and opening the
 * dialer.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivador.niraesp.CustomViews.ListAdapter;

public class AboutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Order here sets row order; each entry holds a string resource for the label, the URL opened
     * on tap and a drawable resource for the row icon.
     */
    Link[] Links={
            new Link(R.string.Website,"http://www.company.example/",R.drawable.image_language),
            new Link(R.string.Instagram,"https://www.instagram.com/example.company/",R.drawable.image_instagram),
            new Link(R.string.Facebook,"https://www.facebook.com/examplecompany",R.drawable.image_facebook)
    };
    ActionBar actionBar;
    ListView AboutList;
    ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            ((TextView)actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_About);
        }

        AboutList=findViewById(R.id.About_List);
        AboutList.setOnItemClickListener(this);

        adapter=new ListAdapter(this);
        adapter.setTextColor(0xffffffff);
        for (Link link:Links)
            adapter.add(getString(link.Name),link.Image);
        // The phone row is added after the loop so it stays last; its label joins the services
        // text with the number, the same number dialed in onItemClick.
        adapter.add(getString(R.string.Services)+getString(R.string.PhoneNumber),R.drawable.image_phone);
        AboutList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen; the only one set up here is the home-as-up arrow.
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With three links the count is 4, so positions 0 to 2 index Links and position 3 is the
        // phone row. NetworkHandler and WifiHandler are both disconnected before the browser is
        // started.
        if (position<adapter.getCount()-1) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Links[position].URL));
            NetworkHandler.Disconnect();
            WifiHandler.Disconnect();
            startActivity(browserIntent);
        }
        else{
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
            // itself.
            Intent x = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+getString(R.string.PhoneNumber)));
            startActivity(x);
        }
    }

    public class Link{
        int Name;
        String URL;
        int Image;
        public Link(int Name,String URL,int Image){
            this.Name=Name;this.URL=URL;this.Image=Image;
        }
    }
}
