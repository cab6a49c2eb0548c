/*
 * Shows an error screen built from the error_view layout: a title, a description, an image and an
 * action button. setError sets both texts and shows the view only when the title has text. Callers
 * attach behaviour to the action button through getRefreshView and can swap its icon with
 * setActionIcon.
 */
package my.tenet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import my.tenet.App;
import my.tenet.R;

public class ErrorView extends LinearLayout {
    private TextView mTitle, mDesc;
    private ImageView mImage, mRefresh;
    private TextView mCode;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.error_view, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mTitle = findViewById(R.id.mErrorTitle);
        mDesc = findViewById(R.id.mErrorDesc);
        mImage = findViewById(R.id.mErrorImage);
        mRefresh = findViewById(R.id.mErrorRefresh);
    }

    public void setError(CharSequence text) {
        setError(text, null);
    }

    /**
     * A null or empty title makes the view INVISIBLE rather than GONE, so it keeps its space in
     * the layout. The description is set either way.
     */
    public void setError(CharSequence text, CharSequence desc) {
        boolean err = !TextUtils.isEmpty(text);
        mDesc.setText(desc);
        mTitle.setText(text);
        setVisibility(err ? VISIBLE : INVISIBLE);
    }

    public View getRefreshView() {
        return mRefresh;
    }

    public void setActionIcon(int res) {
        mRefresh.setImageResource(res);
    }

    /**
     * Resource id 0 clears the image; any other id is loaded as a drawable. Returns this so calls
     * can be chained.
     */
    public ErrorView setIcon(int res) {
        if (res == 0) {
            mImage.setImageBitmap(null);
        } else {
            Drawable d = ContextCompat.getDrawable(App.get(), res);
            mImage.setImageDrawable(d);
        }
        return this;
    }

}
