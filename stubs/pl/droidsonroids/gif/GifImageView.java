package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for pl.droidsonroids.gif:android-gif-drawable's GifImageView. The served library decodes
 * through a native library built for Android devices only, so on this host its image calls fail;
 * this view hands them on to the framework's ImageView, which shows the help pictures as they are.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
