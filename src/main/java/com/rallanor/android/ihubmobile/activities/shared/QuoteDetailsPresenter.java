/*
 * Shows one quote's values in a set of text and image views found under a parent view, and keeps
 * them current as single fields change. initControls must run first, after the layout is inflated,
 * so the view fields are filled. setSymbol(Level1Quote) redraws everything by calling updateField
 * once for each shown column, while callers send single-column changes straight to updateField.
 * updateField maps a column number to a view, formats the value by column type and tints bid and
 * ask by the update's direction flags. The time of the last such tint is kept in lastFlashed,
 * which callers read to decide when to call clearFlashingHighlites.
 */
package com.rallanor.android.ihubmobile.activities.shared;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.controls.AutoResizeTextView;
import com.rallanor.android.ihubmobile.utilities.ValueFormatter;
import com.rallanor.android.streamer.client.FeedContent;
import com.rallanor.android.streamer.client.Settings;
import com.rallanor.android.streamer.client.model.Level1Quote;

import java.util.Date;

public class QuoteDetailsPresenter {

    /**
     * Root whose subtree initControls searches; it is set once in the constructor.
     */
    private final View container;

    public QuoteDetailsPresenter(View parent) {
        this.container = parent;
    }

    /**
     * These stay null until initControls runs, and stay null for any id the inflated layout lacks,
     * which is why most writers check them first.
     */
    AutoResizeTextView tvSymbol, tvPrice, tvAsk, tvBid, tvDayHighPrice, tvDayLowPrice;
    AutoResizeTextView tvOpenPrice, tvLastClosePrice, tvChange;
    TextView tvChangePc, tvName, tvVolume;
    ImageView ivSymbolIcon, ivNewsIcon, ivChangeBg;

    boolean fullPrecisionPrice;

    /**
     * Each lookup casts to the type declared for its field, so the layout must use
     * AutoResizeTextView for the price-like ids. Calling this before inflation leaves every field
     * null.
     */
    public void initControls() {
        tvSymbol = (AutoResizeTextView) container.findViewById(R.id.symTextView);
        tvName = (TextView) container.findViewById(R.id.nameTextView);
        tvPrice = (AutoResizeTextView) container.findViewById(R.id.priceTextView);
        tvBid = (AutoResizeTextView) container.findViewById(R.id.bidTextView);
        tvAsk = (AutoResizeTextView) container.findViewById(R.id.askTextView);
        tvChange = (AutoResizeTextView) container.findViewById(R.id.changeTextView);
        tvChangePc = (TextView) container.findViewById(R.id.changePercentTextView);
        ivSymbolIcon = (ImageView) container.findViewById(R.id.changeIcon);
        ivChangeBg = (ImageView) container.findViewById(R.id.changeBgImage);
        tvDayLowPrice = (AutoResizeTextView) container.findViewById(R.id.dayLowPriceTextView);
        tvDayHighPrice = (AutoResizeTextView) container.findViewById(R.id.dayHighPriceTextView);
        tvVolume = (TextView) container.findViewById(R.id.volumeTextView);
        tvOpenPrice = (AutoResizeTextView) container.findViewById(R.id.openPriceTextView);
        tvLastClosePrice = (AutoResizeTextView) container.findViewById(R.id.lastClosePriceTextView);
        tvLastTradedTime = (TextView) container.findViewById(R.id.lastTradeTimeTextView);
        tvLastSize = (TextView) container.findViewById(R.id.lastSizeTextView);

        ivNewsIcon = (ImageView) container.findViewById(R.id.newsIcon);
    }

    public void setSymbol(String symbol) {
        if (tvSymbol != null)
            tvSymbol.setText(symbol);
        // A new symbol must not inherit the previous symbol's flash time.
        clearLastFlashed();
    }

    /**
     * Full redraw for a new quote: header text, both image sets, then every displayed column in
     * turn.
     */
    public void setSymbol(Level1Quote quote) {
        tvSymbol.setText(quote.getDisplaySymbol());

        if (tvName != null)
            tvName.setText(quote.getName());

        clearLastFlashed();

        updateDirectionImages(quote);
        updateNewsIcon(quote);
        // change, change %, price, bid, ask, high, low, open, volume, last size, last trade time
        updateField(quote, 3);
        updateField(quote, 4);
        updateField(quote, 5);
        updateField(quote, 6);
        updateField(quote, 8);
        updateField(quote, 9);
        updateField(quote, 10);
        updateField(quote, 11);
        updateField(quote, 12);
        updateField(quote, 14);
        updateField(quote, 15);

        // The updateField calls above may have tinted bid and ask from flags left by an earlier
        // update, so a freshly shown symbol starts them untinted.
        if (tvBid != null) {
            tvBid.setBackgroundColor(Color.TRANSPARENT);
            tvBid.setTextColor(Color.BLACK);
        }

        if (tvAsk != null) {
            tvAsk.setBackgroundColor(Color.TRANSPARENT);
            tvAsk.setTextColor(Color.BLACK);
        }
    }

    /**
     * The icon is visible only when column 43 holds a value greater than zero; a null quote hides
     * it.
     */
    private void updateNewsIcon(Level1Quote quote) {
        if (ivNewsIcon == null) return;

        if (quote == null) {
            ivNewsIcon.setVisibility(View.INVISIBLE);
        } else {
            // column 43 holds the news indicator
            if (quote.getValueForColumn(43).doubleValue() > 0.0d)
                ivNewsIcon.setVisibility(View.VISIBLE);
            else
                ivNewsIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the arrow and background drawables from the sign of the change. A change within
     * PRICE_EPSILON of zero counts as flat and gets the gray pair, and a null quote or missing
     * change gets the unknown arrow on gray.
     */
    private void updateDirectionImages(Level1Quote quote) {
        if (quote != null && quote.getChange() != null) {
            final double v = quote.getChange().doubleValue();
            // A tolerance of PRICE_EPSILON treats tiny floating-point residue as no change, so gray is
            // shown instead of green or red.
            if (v > Settings.PRICE_EPSILON) {
                if (ivSymbolIcon != null)
                    ivSymbolIcon.setImageResource(R.drawable.change_up_green);
                if (ivChangeBg != null)
                    ivChangeBg.setImageResource(R.drawable.change_bg_green);
            } else if (v < -Settings.PRICE_EPSILON) {
                if (ivSymbolIcon != null)
                    ivSymbolIcon.setImageResource(R.drawable.change_down_red);
                if (ivChangeBg != null)
                    ivChangeBg.setImageResource(R.drawable.change_bg_red);
            } else {
                if (ivSymbolIcon != null)
                    ivSymbolIcon.setImageResource(R.drawable.change_same_gray);
                if (ivChangeBg != null)
                    ivChangeBg.setImageResource(R.drawable.change_bg_gray);
            }
        } else {
            if (ivSymbolIcon != null)
                ivSymbolIcon.setImageResource(R.drawable.change_unknown);
            if (ivChangeBg != null)
                ivChangeBg.setImageResource(R.drawable.change_bg_gray);
        }
    }

    /**
     * The sub-penny flag is tested first, so it wins when both flags are set; with neither flag
     * the formatter picks the precision itself. It is package-private so the container view can
     * format previous close and the 52-week range the same way.
     */
    String formatPriceValue(double price, Level1Quote quote) {
        // flag 4: sub-pennies, flag 2: pennies
        if ((quote.flags & Level1Quote.L1QF_PRICE_DECIMAL_DIGITS_4) != 0)
            return ValueFormatter.formatPriceWithSubpennies(price, quote.getDisplaySymbol(),
                    quote.getMarket());
        if ((quote.flags & Level1Quote.L1QF_PRICE_DECIMAL_DIGITS_2) != 0)
            return ValueFormatter.formatPriceWithPennies(price, quote.getDisplaySymbol(),
                    quote.getMarket());
        return ValueFormatter.autoFormatPrice(price, quote.getDisplaySymbol(), quote.getMarket());
    }

    /**
     * Filled in initControls along with the fields above.
     */
    private TextView tvLastTradedTime, tvLastSize;

    /**
     * Returns true only for bid or ask when their view exists and the quote is not null; other
     * columns, unknown columns and column 0 return false. Column 43 only refreshes the news icon
     * and then returns false, because no text view is mapped to it.
     */
    public boolean updateField(Level1Quote quote, int column) {
        Boolean flashing = false;

        // Image side effects come first and do not depend on a text view existing; change (3)
        // falls through to the same redraw as column 0.
        switch (column) {
            case 3: // change
            case 0:
                updateDirectionImages(quote);
                break;
            case 43: // news
                updateNewsIcon(quote);
                break;
        }

        // Columns not listed here leave tv null and return early, so they are ignored.
        TextView tv = null;
        switch (column) {
            case 0:
                return false;

            case 5: // last price
                tv = tvPrice;
                break;
            case 9: // high
                tv = tvDayHighPrice;
                break;
            case 10: // low
                tv = tvDayLowPrice;
                break;
            case 6: // bid
                tv = tvBid;
                flashing = true;
                break;
            case 8: // ask
                tv = tvAsk;
                flashing = true;
                break;
            case 12: // volume
                tv = tvVolume;
                break;
            case 11: // open
                tv = tvOpenPrice;
                break;
            case 3: // change
                tv = tvChange;
                break;
            case 4: // change %
                tv = tvChangePc;
                break;
            case 15: // last trade time
                tv = tvLastTradedTime;
                break;
            case 14: // last size
                tv = tvLastSize;
                break;
        }
        if (tv == null)
            return false;
        // A null quote blanks the mapped view instead of formatting.
        if (quote == null) {
            tv.setText("");
            return false;
        }

        String text = null;
        final Level1Quote.Level1QuoteValue quoteValue = quote.getValueForColumn(column);
        boolean colorize = false;

        switch (column) {
            // When the change background image exists, its color already shows the sign, so only
            // the magnitude is printed; for -0.5 the text shows 0.5 on a red background. Without
            // that image the signed value is printed and colorized below.
            case 3:
                if (ivChangeBg != null)
                    text = formatPriceValue(Math.abs(quoteValue.doubleValue()), quote);
                else {
                    text = formatPriceValue(quoteValue.doubleValue(), quote);
                    colorize = true;
                }
                break;
            case 4:
                if (ivChangeBg != null)
                    text = ValueFormatter.formatPercentage(Math.abs(quoteValue.doubleValue()));
                else {
                    text = ValueFormatter.formatPercentage(quoteValue.doubleValue());
                    colorize = true;
                }
                break;
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                text = formatPriceValue(quoteValue.doubleValue(), quote);
                break;
            case 12:
                text = ValueFormatter.formatVolume(quoteValue.doubleValue());
                break;
            case 14:
                text = ValueFormatter.formatSize(quoteValue.doubleValue());
                break;
            case 15:
                // Values shorter than four characters leave text null, so the view shows nothing.
                if (quoteValue.value() != null && quoteValue.value().toString().length() >= 4) {
                    // non-numeric strings are shown as sent, otherwise the value is epoch seconds
                    if (quoteValue.value() instanceof String &&
                            !Character.isDigit(quoteValue.value().toString().charAt(0))) {
                        text = quoteValue.value().toString();
                    } else {
                        // The value is read as epoch seconds and scaled to milliseconds; 90
                        // seconds becomes 90000.
                        final Date date = new Date((long) (quoteValue.doubleValue() * 1000));
                        text = ValueFormatter.formatTime(date);
                    }
                }
                break;
            default:
                text = String.format("%s", quoteValue.value());
        }

        if (column == 3)
            updateDirectionImages(quote);

        tv.setText(text);
        // For bid and ask, the up flag gives white text on green and the down flag gives white
        // text on red. Up is tested first, and no flag resets both colors to the plain look.
        if (quoteValue != null && flashing) {
            final int flags = quoteValue.flags();
            if ((flags & FeedContent.FLAG_UPDATE_UP) != 0) {
                tv.setBackgroundColor(0xff187F18);
                tv.setTextColor(Color.WHITE);
            } else if ((flags & FeedContent.FLAG_UPDATE_DOWN) != 0) {
                tv.setBackgroundColor(0xff9C1010);
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.BLACK);
            }
        }
        // Runs after setText and overrides the text color by sign, with the same PRICE_EPSILON
        // band counting as flat.
        if (colorize) {
            double v = quoteValue.doubleValue();
            if (v > Settings.PRICE_EPSILON) {
                tv.setTextColor(0xff187F18);
            } else if (v < -Settings.PRICE_EPSILON) {
                tv.setTextColor(0xff9C1010);
            } else
                tv.setTextColor(Color.BLACK);
        }
        // Marks when bid or ask was last written, so callers can time when to clear the tint.
        if (flashing)
            lastFlashed = System.currentTimeMillis();
        return flashing;
    }

    /**
     * Wall-clock milliseconds of the last bid or ask write, or 0 after a clear.
     */
    private long lastFlashed;

    public void clearLastFlashed() {
        lastFlashed = 0;
    }

    public long getLastFlashed() {
        return lastFlashed;
    }

    /**
     * Returns bid and ask to transparent background with black text and zeroes the flash time, so
     * getLastFlashed reads 0 until the next bid or ask update.
     */
    public void clearFlashingHighlites() {
        if (tvBid != null) {
            tvBid.setBackgroundColor(Color.TRANSPARENT);
            tvBid.setTextColor(Color.BLACK);
        }

        if (tvAsk != null) {
            tvAsk.setBackgroundColor(Color.TRANSPARENT);
            tvAsk.setTextColor(Color.BLACK);
        }
        clearLastFlashed();
    }
}
