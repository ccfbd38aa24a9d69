package com.rallanor.android.streamer.client;

public class Settings {

    /** Auto-disconnect timeout for the streamer, in milliseconds.
     */
    public static final long STREAMER_AUTO_DISCONNECT_TIMEOUT = 30 * 1000;

    /***
     * Maximum difference between 2 numbers still accepted as being equal.
     */
    public static final double PRICE_EPSILON = 1e-9;

    /** Easy threshold value for dollar-cents syndrome.
	 */
	public static final double PRICE_SUBPENNY_DISPLAY_MAX_DOLLARS = 1;
}
