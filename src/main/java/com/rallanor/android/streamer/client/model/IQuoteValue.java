/*
 * Exposes one quote field as a raw object, flags, a double and text.
 */
package com.rallanor.android.streamer.client.model;

public interface IQuoteValue {
	Object value();
	int flags();
	double doubleValue();
	@Override String toString();
}
