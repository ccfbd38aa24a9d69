// Stand-in for the android-wheel widget (not served by any registry): a small working wheel. It
// shows its adapter's current item with its neighbours above and below, a vertical drag turns it
// one item per row height, and it reports changes and the start and end of a drag.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
    /**
     * Fixed at three rows in this stub; the android-wheel widget lets setVisibleItems change how
     * many rows show.
     */
    private static final int VISIBLE_ITEMS = 3;

    private AbstractWheelTextAdapter adapter;
    /** No item until the first setCurrentItem, which then reports a change. */
    private int currentItem = -1;
    private boolean cyclic;
    private float dragStartY;
    private boolean scrolling;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        if (currentItem >= itemsCount()) currentItem = itemsCount() - 1;
        setContentDescription(adapter == null ? null : adapter.getItem(currentItem));
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) { changingListeners.add(listener); }

    public void addScrollingListener(OnWheelScrollListener listener) { scrollingListeners.add(listener); }

    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int index) { setCurrentItem(index, false); }

    /** The turn is shown at once; animated only asks for it to be shown as a turn. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!cyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        setContentDescription(adapter.getItem(index));
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
            listener.onChanged(this, old, index);
        invalidate();
    }

    private int itemsCount() { return adapter == null ? 0 : adapter.getItemsCount(); }

    private float textSizePx() {
        int size = adapter == null ? 24 : adapter.getTextSize();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    private int itemHeight() { return (int) (textSizePx() * 1.6f); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = itemHeight();
        int centerY = getHeight() / 2;
        paint.setColor(Color.rgb(200, 220, 255));
        canvas.drawRect(0, centerY - h / 2f, getWidth(), centerY + h / 2f, paint);
        paint.setTextSize(textSizePx());
        for (int offset = -1; offset <= 1; offset++) {
            int index = currentItem + offset;
            if (cyclic && itemsCount() > 0) index = ((index % itemsCount()) + itemsCount()) % itemsCount();
            CharSequence text = adapter == null ? null : adapter.getItem(index);
            if (text == null) continue;
            paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(text.toString(), getWidth() / 2f, centerY + offset * h + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                scrolling = true;
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
                    listener.onScrollingStarted(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The wheel turns in whole rows as the finger moves. The android-wheel widget
                // instead scrolls smoothly, flings and then settles on an item; this stub does
                // none of that.
                int steps = (int) ((dragStartY - event.getY()) / itemHeight());
                if (steps != 0) {
                    setCurrentItem(currentItem + steps);
                    dragStartY -= steps * itemHeight();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
                        listener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
