/*
 * Holds the level one quote fields of a single symbol and updates them from streamed column
 * values. Feed code passes a column id and its raw text to setQuoteFieldValue. That method finds
 * the field's Level1QuoteValue holder through getValueForColumn, parses the text according to the
 * column, and stores value, flags and original text only when something differs. Some price
 * columns also fix the decimal-digit mode kept in flags, and the change column keeps
 * changeDirection in step. Static values from a JSON object, such as p52wk_low and prevClose, go
 * into a separate key/value map that the extra*ValueNamed methods read.
 */
package com.rallanor.android.streamer.client.model;

import com.rallanor.android.streamer.client.FeedContent;
import com.rallanor.android.streamer.client.Settings;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Level one Quote for given symbol
 */
public class Level1Quote extends Symbol implements IQuote {

    /**
     * decimals are chosen from the first received price
     */
    public static final int L1QF_PRICE_DECIMAL_DIGITS_AUTO  = 0x0001;

    /**
     * use 2 decimals for price
     */
    public static final int L1QF_PRICE_DECIMAL_DIGITS_2     = 0x0002;

    /**
     * use 4 decimals for price
     */
    public static final int L1QF_PRICE_DECIMAL_DIGITS_4     = 0x0004;

    /**
     * use all decimals for price
     */
    public static final int L1QF_PRICE_DECIMAL_DIGITS_ALL   = 0x0008;

    /**
     * keep original price representation
     */
    public static final int L1QF_PRICE_DECIMAL_DIGITS_ASIS  = 0x000F;

    /**
     * Lies outside the 0x000F decimal-digit mask, so setting it does not disturb the
     * automatic-decimals test in setQuoteFieldValue.
     */
    public static final int L1QF_REMOVED                    = 0x0080;

    /**
     * There is one holder per displayable field. Each is final and is updated in place, so a
     * reference obtained from a getter keeps showing later updates.
     */
    private final Level1QuoteValue changeDirection = new Level1QuoteValue();
    private final Level1QuoteValue change = new Level1QuoteValue();
    private final Level1QuoteValue changePercent = new Level1QuoteValue();
    private final Level1QuoteValue currentPrice = new Level1QuoteValue();
    private final Level1QuoteValue bidPrice = new Level1QuoteValue();
    private final Level1QuoteValue midPrice = new Level1QuoteValue();
    private final Level1QuoteValue offerPrice = new Level1QuoteValue();
    private final Level1QuoteValue highPrice = new Level1QuoteValue();
    private final Level1QuoteValue lowPrice = new Level1QuoteValue();
    private final Level1QuoteValue openPrice = new Level1QuoteValue();
    private final Level1QuoteValue volume = new Level1QuoteValue();

    private final Level1QuoteValue lastTradePrice = new Level1QuoteValue();
    private final Level1QuoteValue lastTradeVolume = new Level1QuoteValue();
    private final Level1QuoteValue lastTradeTime = new Level1QuoteValue();
    private final Level1QuoteValue tradeType = new Level1QuoteValue();
    private final Level1QuoteValue tradeHigh = new Level1QuoteValue();
    private final Level1QuoteValue tradeLow = new Level1QuoteValue();
    private final Level1QuoteValue lastChangeTime = new Level1QuoteValue();
    private final Level1QuoteValue tradesCount = new Level1QuoteValue();

    /**
     * Filled from columns 41 to 43 as plain numbers.
     */
    private final Level1QuoteValue newsCountReg = new Level1QuoteValue();
    private final Level1QuoteValue newsCountNonReg = new Level1QuoteValue();
    private final Level1QuoteValue newsCountAll = new Level1QuoteValue();

    /**
     * flags indicate how to handle values
     */
    public int flags;

    /**
     * Static values from updateStaticData, keyed by their JSON names. They are only touched inside
     * synchronized methods of this quote.
     */
    private final HashMap<String, Object> extraValues = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last stored change. It is also set every time the change
     * column is processed, even when that value ends up unchanged.
     */
    private long lastUpdated;

    /**
     * Create Quote for symbol
     * @param symbol Feed symbol
     */
    public Level1Quote(String symbol) {
        super(symbol);

        // Feed symbols starting with '%' are never streamable. The same prefix also keeps
        // initFlags on automatic decimals.
        this.streamable = !getFeedSymbol().startsWith("%");

        // Runs after super so that feedSymbol is already set when initFlags reads it.
        initFlags();
    }

    /**
     * Create Quote for symbol
     * @param symbol Feed symbol
     * @param streamingSymbol Streaming symbol
     */
    public Level1Quote(String symbol, String streamingSymbol) {
        super(symbol, streamingSymbol);

        this.streamable = !getFeedSymbol().startsWith("%");

        initFlags();
    }

    /**
     * Create Quote for symbol
     *
     * @param symbol Symbol instance
     */
    public Level1Quote(final Symbol symbol) {
        super(symbol.getFeedSymbol(), symbol.getStreamingSymbol());

        // Name, display symbol, market and streamable are copied only for non-'%' symbols. A '%'
        // symbol is non-streamable whatever the source says.
        if (!symbol.getFeedSymbol().startsWith("%")) {
            setName(symbol.getName());
            this.displaySymbol = symbol.getDisplaySymbol();
            this.market = symbol.getMarket();
            this.streamable = symbol.isStreamable();
        } else {
            this.streamable = false;
        }

        // When the source already carries quote data, its current price, change and change percent
        // are copied with their flags. Each value's toString is stored as the original contents,
        // so an unset source value becomes "".
        if (symbol instanceof IQuote) {
            IQuote iQuote = (IQuote) symbol;
            IQuoteValue cpValue = iQuote.getCurrentPrice();
            currentPrice.setValueAndFlags(cpValue.value(), cpValue.flags(), cpValue.toString());
            IQuoteValue chgValue = iQuote.getChange();
            change.setValueAndFlags(chgValue.value(), chgValue.flags(), chgValue.toString());
            IQuoteValue pchgValue = iQuote.getChangePercent();
            changePercent.setValueAndFlags(pchgValue.value(), pchgValue.flags(), pchgValue.toString());
        }

        initFlags();
    }

    /**
     * Every quote starts on automatic decimals. Feed symbols starting with "FX" get the fixed
     * 4-digit mode instead, so the first-price rule in setQuoteFieldValue never changes them.
     */
    private void initFlags() {
        flags = L1QF_PRICE_DECIMAL_DIGITS_AUTO;

        if (!feedSymbol.startsWith("%")) {
            if (feedSymbol.startsWith("FX")){
                flags = L1QF_PRICE_DECIMAL_DIGITS_4;
            }
        }
    }

    /**
     * Check for columns containing price data types
     *
     * @param column column id
     * @return true if given columns contains price type data
     */
    private static boolean isPriceTypeValue(final Integer column) {
        // Columns 3, 5 to 11, 13, 17 and 18 count as prices. Any other id, including 4 (change
        // percent) and 12 (volume), gives false.
        switch (column) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 17:
            case 18:
                return true;
        }
        return false;
    }

    private static String columnKeyForId(final Integer column) {

        // Returns the field name for the same column ids that getValueForColumn maps, or null for
        // any other id.
        switch (column) {
            case 34:
                return "tradesCount";

            case 38:
                return "lastChangeTime";

            case 0:
                return "changeDirection";

            case 3:
                return "change";

            case 4:
                return "changePercent";

            case 5:
                return "currentPrice";

            case 6:
                return "bidPrice";

            case 7:
                return "midPrice";

            case 8:
                return "offerPrice";

            case 9:
                return "highPrice";

            case 10:
                return "lowPrice";

            case 11:
                return "openPrice";

            case 12:
                return "volume";

            case 13:
                return "lastTradePrice";

            case 14:
                return "lastTradeVolume";

            case 15:
                return "lastTradeTime";

            case 16:
                return "tradeType";

            case 17:
                return "tradeHigh";

            case 18:
                return "tradeLow";

            case 41:
                return "newsCountReg";

            case 42:
                return "newsCountNonReg";

            case 43:
                return "newsCountAll";
        }
        return null;
    }

    @Override
    public Level1QuoteValue getValueForColumn(final int column) {
        // Unmapped ids such as 1, 2 or 19 yield null, which setQuoteFieldValue reports as no
        // change.
        switch (column) {

            case 34:
                return tradesCount;

            case 38:
                return lastChangeTime;

            case 0:
                return changeDirection;

            case 3:
                return change;

            case 4:
                return changePercent;

            case 5:
                return currentPrice;

            case 6:
                return bidPrice;

            case 10:
                return lowPrice;

            case 9:
                return highPrice;

            case 12:
                return volume;

            case 7:
                return midPrice;

            case 8:
                return offerPrice;

            case 11:
                return openPrice;

            case 13:
                return lastTradePrice;

            case 14:
                return lastTradeVolume;

            case 15:
                return lastTradeTime;

            case 16:
                return tradeType;

            case 17:
                return tradeHigh;

            case 18:
                return tradeLow;

            case 41:
                return newsCountReg;

            case 42:
                return newsCountNonReg;

            case 43:
                return newsCountAll;
        }
        return null;
    }

    /**
     * Parse and store quote value.
     *
     * @param column column id
     * @param input string to parse
     * @param newFlags flags to assign
     * @return <code>true</code> if value changed
     */
    public Boolean setQuoteFieldValue(int column, String input, int newFlags) {
        Level1QuoteValue q1Value = getValueForColumn(column);

        if (q1Value == null) {
            return false;
        }

        // newValue stays null for null input on the plain numeric columns and on the text columns;
        // a null newValue means nothing is stored.
        Object newValue = null;
        switch(column) {

            // change: also tracks change direction
            case 3:
                double delta;
                // delta is the previously stored change, or 0.0 when none has been stored yet.
                if (q1Value.value == null) {
                    delta = 0.0;
                } else {
                    delta = q1Value.doubleValue();
                }

                // store last value
                q1Value.value = delta;

                // The previous change has just been written back as a Double, so the final
                // comparison for this column always compares two Doubles.
                double changeValue = FeedContent.parseDouble(input);

                newValue = changeValue;

                // The product of old and new change shows a sign flip. For example, old 0.5 and
                // new -0.2 give -0.1, so the direction is recomputed as -1. Old 0.5 and new 0.3
                // give 0.15, so the direction is kept.
                double mul = delta * changeValue;

                // direction is updated when the sign of the change flips or reaches zero
                if (changeDirection.value == null || mul < 0.0 || mul == 0.0) {
                    // Direction is 1, -1 or 0 from the sign of the new change. It is stored with
                    // the incoming flags and text.
                    double direction = changeValue != 0.0 ? changeValue > 0.0 ? 1 : -1 : 0.0;
                    changeDirection.setValueAndFlags(direction, newFlags, input);
                }

                // Set here even when the change turns out equal to the old value and the method
                // returns false.
                lastUpdated = System.currentTimeMillis();
                break;

            // prices which decide the decimal digits when still on auto
            case 5:
            // Column 7 (mid price) is not in this group, so it falls to the default branch and is
            // stored as text.
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                double price = FeedContent.parseDouble(input);
                newValue = price;

                // ASIS (0x000F) covers all four digit bits, so this is true only while AUTO is the
                // sole digit bit set. For example, flags 0x0001 passes, but 0x0004 or 0x0081 &amp;
                // 0x000F = 0x0001... is only true for the former pattern's low bits, and a fixed
                // mode such as 0x0004 fails. The mode is fixed once, by whichever of these columns
                // arrives first.
                if ((flags & L1QF_PRICE_DECIMAL_DIGITS_ASIS) == L1QF_PRICE_DECIMAL_DIGITS_AUTO) {
                    flags &= ~L1QF_PRICE_DECIMAL_DIGITS_AUTO;

                    // Worked example: a first price of 0.85 switches flags from 0x0001 to 0x0004
                    // (4 decimals). A first price of 12.3, or one not above PRICE_EPSILON, gives
                    // 0x0002 (2 decimals).
                    if (price > Settings.PRICE_EPSILON && price < 1) {
                        flags |= L1QF_PRICE_DECIMAL_DIGITS_4;
                    } else {
                        flags |= L1QF_PRICE_DECIMAL_DIGITS_2;
                    }
                }
                break;

            // plain numeric values
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 34:
            case 41:
            case 42:
            case 43:
                // Null input keeps newValue null, so the stored value is left untouched.
                newValue = input == null ?  null : FeedContent.parseDouble(input);
                break;

            case 4:
                // The parsed percentage is scaled by 0.01, so a parsed 2.5 is stored as 0.025.
                newValue = FeedContent.parseDoublePercent(input) * 0.01;
                break;

            default:
                // Other mapped columns (0, 7, 15, 16, 38) keep the raw text as their value.
                newValue = input;
        }

        // A value is stored when the flags differ, when no value was stored before, or when equals
        // reports a difference. Double.equals compares exactly, so a stored String "1.5" and a new
        // Double 1.5 count as different.
        if (newValue != null && (q1Value.flags != newFlags ||
                (newValue == null) != (q1Value.value == null) ||
                !q1Value.value.equals(newValue))) {
            q1Value.setValueAndFlags(newValue, newFlags, input);
            lastUpdated = System.currentTimeMillis();
            return true;
        }

        return false;

    }

    public Level1QuoteValue getChangeDirection() {
        return changeDirection;
    }

    /**
     * @return Change
     */
    @Override
    public Level1QuoteValue getChange() {
        return change;
    }

    /**
     * @return Change in percent
     */
    @Override
    public Level1QuoteValue getChangePercent() {
        return changePercent;
    }

    /**
     * @return Current price
     */
    @Override
    public Level1QuoteValue getCurrentPrice() {
        return currentPrice;
    }

    public Level1QuoteValue getBidPrice() {
        return bidPrice;
    }

    public Level1QuoteValue getOfferPrice() {
        return offerPrice;
    }

    /**
     * Replaces any earlier value under the same key.
     */
    public synchronized void setExtraValue(String key, Object value) {
        this.extraValues.put(key, value);
    }

    /**
     * A Double is returned as is; any other stored object is parsed from its toString.
     */
    public synchronized double extraDoubleValueNamed(String key, double defaultValue) {
        if (!extraValues.containsKey(key)) {
            return defaultValue;
        }
        Object obj = extraValues.get(key);

        // Only an exact Double is returned directly. An Integer or Long from JSON, or a String, is
        // parsed from its text through FeedContent.parseDouble.
        if (obj.getClass() == Double.class) {
            return (Double) obj;
        } else {
            return FeedContent.parseDouble(obj.toString());
        }
    }

    /**
     * Uses NaN as the default, so callers can test a missing key with Double.isNaN.
     */
    public synchronized double extraDoubleValueNamed(String key) {
        return extraDoubleValueNamed(key, Double.NaN);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public synchronized String extraStringValueNamed(String key) {

        if (!extraValues.containsKey(key)) {
            return null;
        }
        Object obj = extraValues.get(key);
        if (obj == null) return null;

        return obj.toString();
    }

    public synchronized void updateStaticData(final JSONObject enhancements) {
        if (enhancements == null) {
            return;
        }

        // Only a missing or empty name is replaced; an existing name is never overwritten.
        if (getName() == null || getName().length() == 0) {
            setName(enhancements.optString("name"));
        }

        // JSONObject.opt returns null for an absent key, so keys missing from enhancements leave
        // earlier extra values in place.
        Object val = enhancements.opt("p52wk_low");
        if (val != null) {
            setExtraValue("p52wk_low", val);
        }

        val = enhancements.opt("p52wk_high");
        if (val != null) {
            setExtraValue("p52wk_high", val);
        }

        val = enhancements.opt("prevClose");
        if (val != null) {
            setExtraValue("prevClose", val);
        }

        val = enhancements.opt("vma");
        if (val != null) {
            setExtraValue("vma", val);
        }

        val = enhancements.opt("vol_vma_ratio_desc");
        if (val != null) {
            setExtraValue("vol_vma_ratio_desc", val);
        }

        val = enhancements.opt("vol_vma_ratio");
        if (val != null) {
            setExtraValue("vol_vma_ratio", val);
        }
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces the whole bitmask, including the decimal-digit mode chosen automatically.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Holds value of displayable quote field
     */
    public class Level1QuoteValue implements IQuoteValue {

        /**
         * double or string value
         */
        Object value = null;

        /**
         * additional flags
         */
        int flags = 0;

        /**
         * String containing original value.
         */
        String originalContents;

        /**
         * Get value as double, 0.0 if not set
         */
        @Override
        public double doubleValue() {
            // Parses the text form of the value, so a Double and a numeric String both convert; an
            // unset value gives 0.0.
            if (value == null) return 0.0;
            return FeedContent.parseDouble(value.toString());
        }

        /**
         * @return stored value
         */
        @Override
        public synchronized Object value() {
            return value;
        }

        @Override
        public synchronized int flags() {
            return flags;
        }

        public synchronized String originalContents() {
            return originalContents;
        }

        /**
         * Get value as String
         */
        @Override
        public synchronized String toString() {
            // An unset value gives "", never null.
            return value == null ? "" : value.toString();
        }

        /**
         * Set value, flags and original contents
         */
        public synchronized void setValueAndFlags(Object newValue, int newFlags, String newOriginalContents) {
            // All three fields change under the holder's lock, so the synchronized readers never
            // see a new value with old flags.
            value = newValue;
            flags = newFlags;
            originalContents = newOriginalContents;
        }

        /**
         * clear flags
         */
        public synchronized void clearFlags(int removeFlags) {
            // For example, flags 0x0006 with clearFlags(0x0002) become 0x0004.
            flags &= ~removeFlags;
        }
    }
}
