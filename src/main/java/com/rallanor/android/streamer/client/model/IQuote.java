/*
 * Gives read access to a quote's current price, change, change percent and per-column values.
 */
package com.rallanor.android.streamer.client.model;

public interface IQuote {
	IQuoteValue getCurrentPrice();
	IQuoteValue getValueForColumn(int aColumn);
	IQuoteValue getChange();
	IQuoteValue getChangePercent();
}
