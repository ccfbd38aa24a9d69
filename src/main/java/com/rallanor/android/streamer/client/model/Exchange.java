/*
 * Keeps a static registry of exchanges keyed by symbol prefix, each with a display name and a
 * level2 flag. The static block fills the map when the class loads. forSymbol takes the prefix
 * from a full symbol through Symbol.getExchangeForSymbol and then looks it up through
 * forSymbolPrefix. An unknown or empty prefix gives null.
 */
package com.rallanor.android.streamer.client.model;

import java.util.HashMap;
import java.util.Map;

public class Exchange {

	/**
	 * Declared above the static block, so it is initialized before the block fills it; placed
	 * below, the block would hit a null map. A repeated prefix would replace the earlier entry.
	 */
	private static Map<String, Exchange> exchangeMap = new HashMap<String, Exchange>(117);
	
	private final String name;
	private final String symbolPrefix;
	private final boolean level2;
	
	/**
	 * The constructors take the prefix first and the name second, the reverse of addExchange's
	 * argument order.
	 */
	public Exchange(String symbolPrefix, String name) {
		this.symbolPrefix = symbolPrefix;
		this.name = name;
		this.level2 = false;
	}
	
	public Exchange(String symbolPrefix, String name, boolean level2) {
		this.symbolPrefix = symbolPrefix;
		this.name = name;
		this.level2 = level2;
	}
	
	/**
	 * Example: addExchange("LSE", "L", true) stores an exchange named LSE with level2 set under
	 * the key "L".
	 */
	private static void addExchange(String name, String symbolPrefix, boolean level2)
	{
		Exchange e = new Exchange(symbolPrefix, name, level2);
		exchangeMap.put(symbolPrefix,e);
	}
	
	private static void addExchange(String name, String symbolPrefix)
	{
		Exchange e = new Exchange(symbolPrefix, name, false);
		exchangeMap.put(symbolPrefix,e);
	}
	
	public static Exchange forSymbolPrefix(String symbolPrefix)
	{
		// Null or empty input returns null before the lookup; the HashMap match is case-sensitive,
		// so "l" does not find "L".
		if(symbolPrefix==null || symbolPrefix.length()==0)
			return null;
		
		return exchangeMap.get(symbolPrefix);
	}
	
	public static Exchange forSymbol(String symbol)
	{
		if(symbol==null || symbol.length()==0)
			return null;
		
		// How a prefix is cut from a full symbol is decided entirely by
		// Symbol.getExchangeForSymbol.
		String exchangeSymbol = Symbol.getExchangeForSymbol(symbol);
		return forSymbolPrefix(exchangeSymbol);
	}
	
	public String getSymbolPrefix() {
		return symbolPrefix;
	}

	public String getName() {
		return name;
	}
	
	public boolean hasLevel2() {
		return level2;
	}
	
	static {
		// The first argument is the display name and the second the lookup key; they can differ,
		// for example "EURO" is stored under "E".
		addExchange("LSE","L",true);
		addExchange("NASDAQ","N",true);
		addExchange("NYSE","NY",true);
		addExchange("AMEX","A",true);
		
		addExchange("BIT", "BIT", true);
		addExchange("BITA", "BITA");
		addExchange("BITMOT", "MOT");
		
		addExchange("EU", "EU", true);
		addExchange("EURO", "E");
		addExchange("EUROP", "EP");
		addExchange("EUROL", "EL");
		addExchange("EUROA", "EA");
		addExchange("EUROB", "EB");
		addExchange("ANEXT", "EN");
		
		addExchange("FTSE", "FT");
		
		addExchange("NASDAQ Indices","NI");
		addExchange("DOW Indices","DJI");
		addExchange("SPI","SPI");
		addExchange("NYSE Indices","NYI");
		
		addExchange("OTC Markets", "NO",true);
		addExchange("OTCBB","NB", true);
		addExchange("LIFFE","LI");
		addExchange("PLUS","OF",true);
		addExchange("FX","FX");
		addExchange("RTS","RU");
		addExchange("T","T",true);
		addExchange("TSX","TX",true);
		addExchange("MDE","MD");
		addExchange("DBI","DBI");
		addExchange("ASE","AS");
		addExchange("ASI","ASI");
		addExchange("ISE","I",true);
		addExchange("ISI","ISI");
		addExchange("SWI","SWI");
		addExchange("SIX","SIX");
		addExchange("XE","XE",true);
		addExchange("LS","LS");
		addExchange("NYMEX","NYM");
		addExchange("COMEX","COM");
		addExchange("CME","CME");
		addExchange("FXC","FXC");
		addExchange("WSE","WSE");
		addExchange("SGX","SGX");
		addExchange("BMV","BMV",true);
		addExchange("BMVR","BMVR",true);
		addExchange("SSX","SSX");
		addExchange("ASX","ASX",true);
		addExchange("KBT","KBT");
		addExchange("NSE","NSE");
		addExchange("NSEI","NSEI");
		addExchange("SZX","SZX");
		addExchange("JKX","JKX");
		addExchange("OPRA","OPRA");
		addExchange("TSE","JSX");
		addExchange("SAP","SAP");
		addExchange("FKK","FKK");
		addExchange("BCB","BCB");
		addExchange("BMF","BMF",true);
		addExchange("BOV","BOV",true);
		addExchange("ELIN","ELIN");
		addExchange("ELEQ","ELEQ");
		addExchange("ELCM","ELCM");
		addExchange("MFE","MFE");
		addExchange("ESE","ESE");
		addExchange("IBEX","IBEX");
		addExchange("MFF","MFF");
		addExchange("PINK","PINK");
		
		addExchange("SHX","SHX");
		addExchange("HKX","HKX");
		addExchange("HKF","HKF");
		addExchange("BSE","BSE");
		addExchange("OMX","OMX");
		addExchange("NIK","NIK");
		addExchange("TOCOM","TOCOM");
		addExchange("PM", "PM");
		addExchange("CHIX", "CHIX",true);
		addExchange("TQ", "TQ",true);
		addExchange("FWB", "FWB");
		addExchange("PSE", "PSE",true);
		addExchange("BATSEU", "BATSEU",true);
		addExchange("ELEQT","ELEQT",true);
		addExchange("CNSX", "CNSX",true);
		addExchange("BTC", "BTC",true);
		addExchange("CHIXJ", "CHIXJ",true);
		addExchange("BITI", "BITI");
	}

	
}
