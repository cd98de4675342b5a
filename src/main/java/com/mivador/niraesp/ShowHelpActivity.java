/*
 * Shows one help page chosen by the caller. The Page extra selects the image and the text from two
 * parallel resource arrays, and the Title extra fills the custom action bar title. Any menu item,
 * including the up arrow, closes the page.
 */
package com.mivador.niraesp;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

public class ShowHelpActivity extends AppCompatActivity
{
    // Layout Views
    GifImageView Image;
    TextView Text;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_help);

        Image = findViewById(R.id.Image);
        Text = findViewById(R.id.Text);

        // Page is a zero-based index into both Help_Text and Help_Image; without the extra it
        // defaults to 1, which is the second entry.
        int page = getIntent().getIntExtra("Page", 1);

        // The page image is set as the background and help_frame as the foreground image, so the
        // frame is drawn over the page image.
        Image.setBackgroundResource(getPageImage(page));
        Image.setImageResource(R.drawable.help_frame);
        Text.setText(getPageText(page));
        // This is null when the caller omits the extra, and the title then shows empty.
        String PageTitle = getIntent().getStringExtra("Title");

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
            Title.setText(PageTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return true;
    }

    private String getPageText(int Page)
    {
        // The text lookup has no fallback, so Page must be a valid index into Help_Text.
        return getResources().getStringArray(R.array.Help_Text)[Page];
    }

    private int getPageImage(int Page)
    {
        TypedArray images = getResources().obtainTypedArray(R.array.Help_Image);
        // Falls back to help_open when that entry holds no resource ID.
        int image = images.getResourceId(Page, R.drawable.help_open);
        // A TypedArray must be recycled once it has been read.
        images.recycle();
        return image;
    }
}
