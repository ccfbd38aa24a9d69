// Stand-in for the android-wheel widget (not served by any registry): the items a WheelView
// shows, as text of one size.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * This gives text, where android-wheel's adapter gives a View for the item.
     */
    public CharSequence getItem(int index) {
        return index >= 0 && index < getItemsCount() ? getItemText(index) : null;
    }

    public int getTextSize() { return textSize; }

    public void setTextSize(int textSize) { this.textSize = textSize; }
}
