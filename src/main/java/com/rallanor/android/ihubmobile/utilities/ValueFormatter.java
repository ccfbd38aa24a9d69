/*
 * Keeps shared static DecimalFormat instances and picks one by the price's absolute size, or by
 * the market symbol and code. Public methods first try getExclusionForPrice, which handles COIN
 * markets quoted in USD, EUR or GBP and symbols ending in BTC; a null from it means the size-based
 * choice applies. Two inner subclasses change the output: one swaps values near zero for a fixed
 * string, and the other shortens large values with K, M or B suffixes. The inner classes are
 * non-static, so every formatter is built through the single enclosing instance.
 */
package com.rallanor.android.ihubmobile.utilities;

import com.rallanor.android.streamer.client.Settings;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Date;

public class ValueFormatter {
    /**
     * Must be initialised before the formatter fields that call instance.new, and declaring it
     * first guarantees that.
     */
    private static ValueFormatter instance = new ValueFormatter();

    /**
     * Any value under PRICE_EPSILON in magnitude prints as "-" rather than a zero price.
     */
    private static final DecimalEpsilonAwareFormat s_priceFormatter = instance.new DecimalEpsilonAwareFormat("#,##0.00##", Settings.PRICE_EPSILON, "-");

    static {
        // The pattern allows up to four decimals, and the minimum of two keeps 1.5 as "1.50" while
        // 1.23456 becomes "1.2346".
        s_priceFormatter.setMinimumFractionDigits(2);
    }

    private static final DecimalFormat s_overDollarPriceFormatter = instance.new DecimalEpsilonAwareFormat("#,##0.00", Settings.PRICE_EPSILON, "-");

    private static final DecimalFormat s_subDollarPriceFormatter = instance.new DecimalEpsilonAwareFormat("#0.0000", Settings.PRICE_EPSILON, "-");

    private static final DecimalFormat s_subPennyPriceFormatter = instance.new DecimalEpsilonAwareFormat("#0.00000000", Settings.PRICE_EPSILON, "-");
    static {
        // The pattern sets eight minimum digits; lowering the minimum to four lets 0.0012 print as
        // "0.0012" instead of "0.00120000".
        s_subPennyPriceFormatter.setMinimumFractionDigits(4);
        s_subPennyPriceFormatter.setMaximumFractionDigits(8);
    }

    private static final DecimalFormat s_btcPriceFormatter = instance.new DecimalEpsilonAwareFormat("#0.00000000", Settings.PRICE_EPSILON, "-");
    static {
        s_btcPriceFormatter.setMinimumFractionDigits(8);
        s_btcPriceFormatter.setMaximumFractionDigits(8);
    }

    private static final DecimalFormat s_forexPriceFormatter = instance.new DecimalEpsilonAwareFormat("#0.000000", Settings.PRICE_EPSILON, "-");
    static {
        s_forexPriceFormatter.setMinimumFractionDigits(6);
        s_forexPriceFormatter.setMaximumFractionDigits(6);
    }

    private static final DecimalFormat s_volumeFormatter = instance.new DecimalEpsilonAwareFormat("#,##0", Settings.PRICE_EPSILON, "-");

    private static final DecimalFormat s_sizeFormatter = instance.new DecimalEpsilonAwareFormat("#0.00000000", Settings.PRICE_EPSILON, "-");
    static {
        s_sizeFormatter.setMinimumFractionDigits(2);
        s_sizeFormatter.setMaximumFractionDigits(8);
    }

    private static final DecimalFormat s_marketCapFormatter = instance.new LargeCurrencyValueFormat();

    /**
     * Uses its own epsilon of 0.00001 and prints "0.0%" below it; the % suffix multiplies by 100,
     * so 0.123 prints "12.3%".
     */
    private static final DecimalFormat s_percentageFormatter = instance.new DecimalEpsilonAwareFormat("#,##0.0%", 0.00001, "0.0%");

    private static final DateFormat s_timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT); // Time

    /**
     * The three lists below work together by index: the price threshold at position i selects the
     * formatter at position i.
     */
    private static final ArrayList<String> marketEndExclusion = new ArrayList<String>();
    private static final ArrayList<Number> pricesExclusion = new ArrayList<Number>();
    private static final ArrayList<DecimalFormat> formattersExclusion = new ArrayList<DecimalFormat>();

    static {
        marketEndExclusion.add("USD");
        marketEndExclusion.add("EUR");
        marketEndExclusion.add("GBP");

        // Thresholds run from high to low so the first match wins: 1 or more uses two decimals,
        // 0.00001 or more uses six, and anything non-negative below that uses eight.
        pricesExclusion.add(1);
        pricesExclusion.add(0.00001);
        pricesExclusion.add(0);

        formattersExclusion.add(s_overDollarPriceFormatter);
        formattersExclusion.add(s_forexPriceFormatter);
        formattersExclusion.add(s_btcPriceFormatter);
    }

    /**
     * Chooses by absolute size: 2.5 gets "#,##0.00", 0.05 gets four decimals, and 0.005 gets four
     * to eight decimals.
     */
    static DecimalFormat autoPriceNumberFormatterForPrice(double price) {
        if(price < 0) {
            price = -1 * price;
        }
        if(price >= 1) {
            return s_overDollarPriceFormatter;
        }
        else if( price >= 0.01 ) {
            return s_subDollarPriceFormatter;
        }
        else {
            return s_subPennyPriceFormatter;
        }
    }

    /**
     * After the exclusions, prices of 1 or more also use the four-decimal format with no grouping,
     * so 1234.5 prints "1234.5000".
     */
    public static String formatPriceWithSubpennies(double price, String symbol, String code) {
        String text = getExclusionForPrice(price, symbol, code);
        if(text != null) {
            return text;
        }

        double absPrice = (price < 0) ? -1 * price : price;
        if( absPrice >= 0.01 ) {
            return s_subDollarPriceFormatter.format(price);
        }
        else {
            return s_subPennyPriceFormatter.format(price);
        }
    }

    public static String formatPrice(double price) {
        return s_priceFormatter.format(price);
    }

    public static String formatPercentage(double price) {
        return s_percentageFormatter.format(price);
    }

    public static String formatPriceWithPennies(double price, String symbol, String code) {
        return autoFormatPrice(price, symbol, code);
    }

    public static String autoFormatPrice(double price, String symbol, String code) {
        String text = getExclusionForPrice(price, symbol, code);
        if(text != null) {
            return text;
        }

        DecimalFormat formatter = autoPriceNumberFormatterForPrice(price);
        return formatter.format(price);
    }

    public static String autoFormatValueForPrice(double value, double price) {
        // The formatter is chosen from price but applied to value, so the value shows with the
        // precision that suits that price.
        DecimalFormat formatter = autoPriceNumberFormatterForPrice(price);
        return formatter.format(value);
    }

    public static String formatVolume(double volume) {
        return s_volumeFormatter.format(volume);
    }

    public static String formatSize(double size) {
        // Sizes of 1 or more print as grouped whole numbers, so 1234.56 gives "1,235"; smaller
        // sizes keep two to eight decimals, so 0.5 gives "0.50".
        DecimalFormat formatter = (size >= 1) ? s_volumeFormatter : s_sizeFormatter;
        return formatter.format(size);
    }

    public static String formatMarketCap(double marketCap) {
        return s_marketCapFormatter.format(marketCap);
    }

    public static String formatTime(Date date) {
        return s_timeFormatter.format(date);
    }

    private static String getExclusionForPrice(double price, String symbol, String code) {
        if(symbol == null || code == null) {
            return null;
        }

        // Takes the last three characters of the symbol as the reference currency, so "BTCUSD"
        // gives "USD"; symbols of three characters or fewer are used whole.
        int lastThreeStart = (symbol.length() > 3) ? symbol.length() - 3 : 0;
        String referenceCurrencyCode = symbol.substring(lastThreeStart);
        // The code is compared ignoring case, but the currency must match the upper-case list
        // exactly.
        if(code.equalsIgnoreCase("COIN") && marketEndExclusion.contains(referenceCurrencyCode)) {
            double absPrice = (price < 0) ? -1.0 * price : price;
            short exclusionIndex = 0;
            // For example, 0.5 fails the check against 1 but passes 0.00001, so it uses the
            // six-decimal format and prints "0.500000".
            for(Number exclusionValue : pricesExclusion) {
                if(absPrice >= exclusionValue.doubleValue()) {
                    DecimalFormat formatter = formattersExclusion.get(exclusionIndex);
                    return formatter.format(price);
                }
                exclusionIndex++;
            }
        }

        // Reached when the COIN rule did not apply; any symbol ending in BTC gets a fixed eight
        // decimals.
        if(symbol.endsWith("BTC")) {
            return s_btcPriceFormatter.format(price);
        }

        return null;
    }

    class LargeCurrencyValueFormat extends DecimalFormat {
        LargeCurrencyValueFormat() {
            super("#0.#");
        }

        @Override
        public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
            // Magnitudes below 1 print "-". Negative values of -1 or less pass the check against
            // 1000, so -5000 prints "-5000" with no suffix.
            if(Math.abs(number) < 1) {
                result.append("-");
                return result;
            }
            else if (number < 1000) {
                return super.format(number, result, fieldPosition);
            }
            else {
                String divFormat;
                double divisor;
                if(number >= 1E9) {
                    divFormat = "B";
                    divisor = 1E9;
                }
                else if(number >= 1E6) {
                    divFormat = "M";
                    divisor = 1E6;
                }
                else {
                    divFormat = "K";
                    divisor = 1000.0;
                }

                // The scaled value uses the "#0.#" pattern, so 1234567890 becomes 1.23456789,
                // which prints "1.2B".
                return super.format(number / divisor, result, fieldPosition).append(divFormat);
            }
        }

        @Override
        public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
            // Longs are cast to double so they follow the same rules.
            return this.format((double)number, result, fieldPosition);
        }
    }

    class DecimalEpsilonAwareFormat extends DecimalFormat {
        private final double epsilon;
        private final String nearZeroValue;
        DecimalEpsilonAwareFormat(String format, double epsilon, String nearZeroValue) {
            super(format);
            this.epsilon = epsilon;
            this.nearZeroValue = nearZeroValue;
        }

        @Override
        public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
            // The comparison is strict, so a value exactly equal to epsilon is formatted normally.
            if(Math.abs(number) < this.epsilon) {
                result.append(nearZeroValue);
                return result;
            }
            return super.format(number, result, fieldPosition);
        }

        @Override
        public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
            // For integers only exact zero gets the near-zero text, whatever epsilon is.
            if(number == 0) {
                result.append(nearZeroValue);
                return result;
            }
            return super.format(number, result, fieldPosition);
        }
    }
}
