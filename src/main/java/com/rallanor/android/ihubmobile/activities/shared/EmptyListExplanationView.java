/*
 * Shows either a waiting panel with a progress title or an empty-list panel with a caption and
 * hint, switching between them by visibility. Child views are found by id in the layout inflated
 * into this frame, so each show method relies on that layout supplying them.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;

public class EmptyListExplanationView extends FrameLayout {

    public EmptyListExplanationView(Context context) {
        super(context);
    }

    public EmptyListExplanationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyListExplanationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showCaption(CharSequence caption) {
        showCaption(caption, null);
    }

    public void showCaption(int captionResId) {
        showCaption(captionResId, 0);
    }

    /**
     * A hint id of 0 means no hint; the one-argument path then passes a null hint, which empties
     * the hint text.
     */
    public void showCaption(int captionResId, int hintResId) {
        if (hintResId != 0) showCaption(
                getContext().getString(captionResId),
                getContext().getString(hintResId)
        );
        else showCaption(
                getContext().getString(captionResId)
        );
    }

    public void showCaption(CharSequence caption, CharSequence hint) {

        // The containers are switched before the text is set, so the empty panel is visible when
        // its caption changes.
        switchToWait(false);

        ((TextView)findViewById(R.id.caption)).setText(caption);
        ((TextView)findViewById(R.id.hint)).setText(hint);
    }

    public void showLoading() {
        switchToWait(true);
        ((TextView)findViewById(R.id.textProgressTitle)).setText(R.string.LoadingDotDotDot);
    }

    public void showWait(int captionResId) {
        switchToWait(true);
        ((TextView)findViewById(R.id.textProgressTitle)).setText(captionResId);
    }

    public void showWait(CharSequence caption) {
        switchToWait(true);
        ((TextView)findViewById(R.id.textProgressTitle)).setText(caption);
    }

    /**
     * A container missing from the layout is skipped, and the two present are always set to
     * opposite visibilities.
     */
    private void switchToWait(boolean wait) {
        View waitContainer = findViewById(R.id.waitContainer);

        if (waitContainer != null)
            waitContainer.setVisibility(wait ? VISIBLE : GONE);

        View emptyContainer = findViewById(R.id.emptyContainer);

        if (emptyContainer != null)
            emptyContainer.setVisibility(wait ? GONE : VISIBLE);
    }
}
