/*
 * One streamed item: a numeric id, a bit set of flags and a text payload, plus static helpers that
 * parse numeric text leniently. Negative ids are reserved for control messages. On malformed text
 * the parsers log an error and return zero instead of throwing.
 */
package com.rallanor.android.streamer.client;

import android.util.Log;

public class FeedContent {
	
	static public final int ID_LOAD_PERCENT = -2;
	static public final int ID_LOAD_COMPLETE = -3;
	static public final int ID_HAVE_RECONNECTED = -4;
	static public final int ID_GAVE_UP_CONNECTING = -1;
	

    /**
     * The int sign bit, so a flags value carrying it is negative; Feed sets it on items arriving
     * while loading.
     */
    static public final int FLAG_INITIAL_VALUE = 0x80000000;
    static final public int FLAG_LIST_DELETE = 0x40000000;
    static final public int FLAG_LIST_INSERT = 0x20000000;

    /**
     * Indicates the old contents should be kept, and the current item be added as a list item
     */
    static final public int FLAG_KEEP_CONTENTS = 0x10000000;

	public int id;
    public int flags;
	public String contents;
	
	final static public int FLAG_UPDATE_UP=1;
	final static public int FLAG_UPDATE_DOWN=2;
	final static public int FLAG_UPDATE_NO_CHANGE=4;

	final static public int FLAG_DELETED=8;
	final static public int FLAG_HIGHLIGHT=16;
	final static public int FLAG_PERIOD_UP=32;
	final static public int FLAG_PERIOD_DOWN=64;
	/**
	 * 4 shifted left by 5 is 128, the bit after FLAG_PERIOD_DOWN.
	 */
	static public final int FLAG_PERIOD_NO_CHANGE = FLAG_UPDATE_NO_CHANGE << 5;
	final static public int FLAG_CLEAR=0;

	public FeedContent() {
		id=0;
        flags =0;
		contents=null;
	}
	
	public FeedContent(int id) {
		flags=0;
		contents=null;
		this.id=id;
	}

    public FeedContent(int id, String contents, int flags) {
        this.id = id;
        this.contents = contents;
        this.flags = flags;
    }
	

	@Override
	public String toString() {
		
		return "["+id+","+flags+","+this.contents+"]";
	}
	

	/*
	 * Lookup table built by init(): decimal[i][j] holds j * 10^i.
	 */
	static int decimal[][];
	
	/**
	 * Fills the table once; later calls find it non-null and return. Example: decimal[2][7] is 7 *
	 * 100 = 700.
	 */
	static public void init() {
		if (decimal==null) {
			decimal=new int[32][10];
			int h=1;
			for (int i=0; i<32; i++) {
				for (int j=0; j<10; j++) {
					decimal[i][j]=j*h;
				}
				h*=10;
			}
		}
	}
	
	static public int parseInt (String s) {
		int val=0;

		s=s.trim();
		String trimmed = s;
		
		if (s.length()==0) return 0;

		// A single character skips Integer.parseInt: '7' gives 7, any non-digit 0.
		if(s.length() == 1) {
			char c = s.charAt(0);
			if(c >= '0' && c <= '9') {
				return c - '0';
			} else {
				return 0;
			}
		}
		
		s=s.replaceAll(",", ""); // Remove any commas as they make parsing fail
		
		// Commas are already gone and everything from the first dot is cut, so "1,234.9" yields
		// 1234, truncated rather than rounded.
		if(s.contains(".")) {
			s = s.substring(0, s.indexOf("."));
		}

		try {
			val=Integer.parseInt(s);
		} catch (Exception e) {
			Log.e("ihm-streamer","Bad string for parseInt(s): "+trimmed);
		}
		return val;
	}
	
	static public int parseInt (char c[], int off, int len) {
		int val=0;
		if(len == 0) {
			return 0;
		}
		// Here a non-digit single char falls through to Integer.parseInt, which fails, logs and
		// leaves 0; no trimming or comma removal is done.
		if(len == 1) {
			char ch = c[off];
			if(ch >= '0' && ch <= '9') {
				return ch - '0';
			}
		}

        String st=new String(c, off, len);
		try {
			val=Integer.parseInt(st);
		} catch (Exception e) {
			Log.e("ihm-streamer","Bad string for parseInt(c[]): "+st);
		}
		return val;
	}
	
	static public double parseDouble(String s) {
		double v=0d;
		
		if (s==null) return 0d;
		
		s=s.trim();
		
		if (s.length()==0) return 0d;
		
		s=s.replace(",", ""); // Remove any commas as they make parsing fail

		try {
			v=Double.parseDouble(s);	
		} catch (Exception e) {
			Log.e("ihm-streamer","Bad string for parse double: "+s);
		}
		return v;
	}
	
	static public double parseDoublePercent(String s) {
		if (s==null) return 0d;
		// One trailing percent sign is stripped, so "12.5%" gives 12.5, not 0.125.
		if(s.endsWith("%")) {
			return parseDouble(s.substring(0, s.length()-1));
		} else {
			return parseDouble(s);
		}
		
	}

}
