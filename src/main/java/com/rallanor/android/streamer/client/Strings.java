/*
 * Builds one shared table of display strings, mostly keyed by integer codes grouped by thousands
 * (for example the 1000s from lse and the 2000s from nasdaq), plus a few string keys such as
 * "headline". The static initializer calls init, which creates the Hashtable and runs each filler
 * method once. The fillers write through put or directly into table, so they only work after init
 * has created it. Lookups go through the two get overloads and return null for any key that was
 * never added.
 */
package com.rallanor.android.streamer.client;

import java.util.Hashtable;

/**
 * Lookup table of display strings, keyed either by numeric code or by name.
 * Strings are retrieved with {@link #get(int)} or {@link #get(String)}.
 * 
 */
public final class Strings {

	
	/**
	 * Keyed by Object so that Integer and String keys share one map; Integer 100 and String "100"
	 * are different keys, so get(100) never finds a string-keyed entry.
	 */
	static Hashtable<Object, String> table;
	/**
	 * Guards init so that later calls do not rebuild the table or discard entries added since
	 * through put.
	 */
	static boolean initialised;

	
	static
	{
		// Runs when the class is first loaded, so table is already filled before any get or put
		// from outside can reach it.
		init();
	}
	
	
	/**
	 * Populates the string table, once.
	 */
	public synchronized static void init()
	{
		if(!initialised)
		{
			table = new Hashtable<Object, String>();
			
			// Set before the fillers run; because init is synchronized, a second thread calling
			// init waits and then sees the flag and skips.
			initialised = true;
			
			// The code ranges of the filler methods do not overlap (no_status uses 5000 to 11200
			// and 14000s, not the 12000s or 13000s), so their order does not change the result.
			lse();
			nasdaq();
			nasdaq_otc();
			nasdaq_other_otc();
			nyse();
			amex();
			general();
			no_status();
			snews();
		}
	}
	

	static void general() {
		// The one string key in this method, while 100 to 102 below are integer codes.
		table.put("l4","Closed");
		put(100, "(no change)");
		put(101, "(no trades)");
		put(102, "MKT");
	}

	/**
	 * Several values repeat under different keys, such as "B" at 1001 and 1100 or "O" at 1000 and
	 * 1103; each key is separate, so both lookups succeed.
	 */
	static void lse() {
		put(1000, "O");
		put(1001, "B");
		put(1002, "EU");
		put(1003, "ER");
		put(1004, "K");
		put(1005, "LC");
		put(1006, "M");
		put(1007, "N");
		put(1008, "NM");
		put(1009, "NR");
		put(1010, "P");
		put(1011, "R");
		put(1012, "RO");
		put(1013, "RT");
		put(1014, "ST");
		put(1015, "SW");
		put(1016, "UT");
		put(1017, "X");
		put(1018, "AT");
		put(1019, "PA");
		put(1020, "PC");
		put(1021, "T");
		put(1022, "WN");
		put(1023, "WT");
		put(1024, "CT");
		put(1025, "AI");
		put(1026, "PN");
		put(1027, "VW");
		put(1028, "RC");
		put(1100, "B");
		put(1101, "C");
		put(1102, "L");
		put(1103, "O");
		put(1200, "lse");
		put(1300, "A");
		put(1301, "S");
		put(1302, "XC");
		put(1303, "XD");
		put(1304, "XL");
		put(1305, "XO");
		put(1306, "XR");
		put(1307, "XP");
		put(1308, "XS");
		put(1309, "SU");
		put(1310, "AU");
		put(1400, "ANNOUNCEMENT");
		put(1401, "STABALISATION");
		put(1402, "EX-CAPITALISATION");
		put(1403, "EX-DIVIDEND");
		put(1404, "EX-LIQUIDATION-DISTRIBUTION");
		put(1405, "EX-OTHER");
		put(1406, "EX-RIGHTS");
		put(1407, "EX-REPAYMENT OF CAPITAL");
		put(1408, "EX-STOCK DISTRIBUTION");
		put(1409, "SUSPENDED");
		put(1410, "AUCTION");
	}

	static void nasdaq() {
		// Maps to an empty string rather than being absent, so get(2000) returns "" while a gap
		// such as 2005 returns null.
		put(2000, "");
		put(2001, "aq");
		put(2002, "bunched");
		put(2003, "cash");
		put(2004, "dist");
		put(2007, "bnch.sold");
		put(2011, "rule 155");
		put(2012, "sold last");
		put(2014, "nxt.day");
		put(2015, "opened");
		put(2016, "prior ref");
		put(2018, "seller");
		put(2019, "split");
		put(2020, "form t");
		put(2023, "average");
		put(2026, "seq");
		put(2027, "vol.only");
		put(2200, "nasd");
		put(2201, "amex");
		put(2202, "bost");
		put(2203, "cinc");
		put(2204, "chgo");
		put(2205, "nyse");
		put(2206, "pac");
		put(2207, "phil");
	}

	static void nyse() {
		// The nyse block and the amex block hold the same values at the same offsets, 3000 plus n
		// and 4000 plus n, for example 3010 and 4010 both give "rule 127".
		put(3000, "");
		put(3001, "aq");
		put(3002, "average");
		put(3003, "cash");
		put(3004, "nxt.day.mkt");
		put(3005, "direct+");
		put(3006, "burst basket");
		put(3007, "open/reopen");
		put(3008, "intraday");
		put(3009, "basket idx");
		put(3010, "rule 127");
		put(3011, "rule 155");
		put(3012, "sold last");
		put(3014, "nxt.day");
		put(3015, "opened");
		put(3018, "seller");
		put(3019, "split");
		put(3020, "form t");
		put(3026, "seq");
		put(3027, "vol.only");
		put(3200, "nasd");
		put(3201, "amex");
		put(3202, "bost");
		put(3203, "cinc");
		put(3204, "chgo");
		put(3205, "nyse");
		put(3206, "pac");
		put(3207, "phil");
		put(3208, "nasdsc");
	}

	static void amex() {
		put(4000, "");
		put(4001, "aq");
		put(4002, "average");
		put(4003, "cash");
		put(4004, "nxt.day.mkt");
		put(4005, "direct+");
		put(4006, "burst basket");
		put(4007, "open/reopen");
		put(4008, "intraday");
		put(4009, "basket idx");
		put(4010, "rule 127");
		put(4011, "rule 155");
		put(4012, "sold last");
		put(4014, "nxt.day");
		put(4015, "opened");
		put(4018, "seller");
		put(4019, "split");
		put(4020, "form t");
		put(4026, "seq");
		put(4027, "vol.only");
		put(4200, "nasd");
		put(4201, "amex");
		put(4202, "bost");
		put(4203, "cinc");
		put(4204, "chgo");
		put(4205, "nyse");
		put(4206, "pac");
		put(4207, "phil");
		put(4208, "nasdsc");
	}

	static void no_status() {
		// Registers only the base x000 and x200 codes of these ranges, each with an empty string,
		// so they resolve to "" instead of null.
		put(5000, "");
		put(5200, "");
		put(6000, "");
		put(6200, "");
		put(7000, "");
		put(7200, "");
		put(8000, "");
		put(8200, "");
		put(10000, "");
		put(10200, "");
		put(11000, "");
		put(11200, "");
		put(14000, "");
		put(14200, "");
	}

	static void nasdaq_otc() {
		// Same offsets and values as nasdaq shifted by 10000, for example 2011 and 12011 both give
		// "rule 155".
		put(12000, "");
		put(12001, "aq");
		put(12002, "bunched");
		put(12003, "cash");
		put(12004, "dist");
		put(12007, "bnch.sold");
		put(12011, "rule 155");
		put(12012, "sold last");
		put(12014, "nxt.day");
		put(12015, "opened");
		put(12016, "prior ref");
		put(12018, "seller");
		put(12019, "split");
		put(12020, "form t");
		put(12023, "average");
		put(12026, "seq");
		put(12027, "vol.only");
		put(12200, "nasd");
		put(12201, "amex");
		put(12202, "bost");
		put(12203, "cinc");
		put(12204, "chgo");
		put(12205, "nyse");
		put(12206, "pac");
		put(12207, "phil");
	}

	static void nasdaq_other_otc() {
		put(13000, "");
		put(13001, "aq");
		put(13002, "bunched");
		put(13003, "cash");
		put(13004, "dist");
		put(13007, "bnch.sold");
		put(13011, "rule 155");
		put(13012, "sold last");
		put(13014, "nxt.day");
		put(13015, "opened");
		put(13016, "prior ref");
		put(13018, "seller");
		put(13019, "split");
		put(13020, "form t");
		put(13023, "average");
		put(13026, "seq");
		put(13027, "vol.only");
		put(13200, "nasd");
		put(13201, "amex");
		put(13202, "bost");
		put(13203, "cinc");
		put(13204, "chgo");
		put(13205, "nyse");
		put(13206, "pac");
		put(13207, "phil");
	}
	
	static void snews() {
		// String keys, read back with get(String) rather than get(int).
		table.put("datetime","Time");
		table.put("source","Source");
		table.put("headline","Headline");
		table.put("symbol","Symbol");
		table.put("symbol_name","Company");
	}

	/**
	 * Adds the specified string to the string table.
	 * @param key the key under which the string is to be added.
	 * @param string the string
	 */
	public static void put(int key, String string) {
		// The int is boxed to Integer; an existing key is overwritten, and a null string makes
		// Hashtable throw NullPointerException.
		table.put(key, string);
	}

	/**
	 * Retrieves the string identified by the specified key.
	 * @param key the identifying key
	 * @return the string
	 */
	public static String get(int key) {
		// Finds only entries stored under Integer keys; returns null when the code was never
		// added.
		return table.get(key);
	}



	/**
	 * Retrieves the string identified by the specified key. 
	 * @param key the identifying key
	 * @return the string
	 */
	public static String get(String key) {
		// Finds only entries stored under String keys; a null key makes Hashtable throw
		// NullPointerException.
		return table.get(key);
	}
}
