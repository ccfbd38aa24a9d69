/*
 * Holds symbols with a generation date and a streaming flag; the vector is stored and returned as
 * given, not copied, so callers share it.
 */
package com.rallanor.android.streamer.client.model;

import java.util.Date;
import java.util.Vector;

public class TopList {

	private final Vector<Symbol> quotes;
	private final Date genDate;
	private final boolean streaming;

	public TopList(Vector<Symbol> quotes, Date genDate, boolean streaming) {
		super();
		this.quotes = quotes;
		this.genDate = genDate;
		this.streaming = streaming;
	}

	public Vector<Symbol> getQuotes() {
		return quotes;
	}

	public Date getGenDate() {
		return genDate;
	}

	public boolean isStreaming() {
		return streaming;
	}

}
