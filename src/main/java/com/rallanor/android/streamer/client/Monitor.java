package com.rallanor.android.streamer.client;

import android.util.SparseArray;

import com.rallanor.android.streamer.client.model.Level1Quote;
import com.rallanor.android.streamer.client.model.Symbol;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds information on a streaming monitor, its symbols and their current quotes
 */
public class Monitor extends BasicFeedConsumer {

    // ====== Simple feed configuration:  =========================================
	/**
     * Default columns, in terms of monitor column numbers.
     */
    private static final int[] s_defaultFixedColumns = {
            3,
            4,
            5,
            6,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            34,
            43,
    };

    // ====== Feed configuration:  =========================================

    /** list of all columns stored in a quote record
     * For each column
     *   - the feed parameter request number
     *   - and a language-neutral 'id'
     */
    private static Vector<FeedRequestParameter> monitorColumnFeedParameter = new Vector<FeedRequestParameter>(59);
    private static Vector<String> monitorColumnLanguageNeutralNameId = new Vector<String>(59);
    private static HashMap<FeedRequestParameter, Integer> mapFeedParameterToMonitorColumn = new HashMap<FeedRequestParameter, Integer>(59);
    static {
        // Columns must be registered in ascending order starting at 0, because registerColumn
        // appends to the vectors and the column number becomes the vector index; a gap or
        // reordering would shift every later column onto the wrong feed parameter.
        registerColumn(0, " ", FeedRequestParameter.P_CHANGE);
        registerColumn(1, "Symbol", FeedRequestParameter.P_UNDEFINED);
        registerColumn(2, "Stock Name", FeedRequestParameter.P_UNDEFINED);

        registerColumn(3, "Chg", FeedRequestParameter.P_CHANGE);
        registerColumn(4, "%", FeedRequestParameter.P_CHANGE_PC);
        registerColumn(5, "Curr", FeedRequestParameter.P_CUR_PRICE);
        registerColumn(6, "Bid", FeedRequestParameter.P_BID_PRICE);
        registerColumn(7, "Mid", FeedRequestParameter.P_MID_PRICE);
        registerColumn(8, "Offer", FeedRequestParameter.P_OFFER_PRICE);
        registerColumn(9, "High", FeedRequestParameter.P_HIGH_PRICE);
        registerColumn(10, "Low", FeedRequestParameter.P_LOW_PRICE);
        registerColumn(11, "Open", FeedRequestParameter.P_OPEN_PRICE);
        registerColumn(12, "Volume", FeedRequestParameter.P_VOLUME);

        registerColumn(13, "Lst.Trd", FeedRequestParameter.P_TRADE_PRICE_0);
        registerColumn(14, "Last Size", FeedRequestParameter.P_TRADE_SIZE);
        registerColumn(15, "Traded", FeedRequestParameter.P_TRADE_TIME);
        registerColumn(16, "Trd.Typ", FeedRequestParameter.P_TRADE_TYPE);
        registerColumn(17, "Trd.Hi", FeedRequestParameter.P_TRADE_HIGH);
        registerColumn(18, "Trd.Lo", FeedRequestParameter.P_TRADE_LOW);
        registerColumn(19, "Trd.-1", FeedRequestParameter.P_TRADE_PRICE_1);
        registerColumn(20, "Trd.-2", FeedRequestParameter.P_TRADE_PRICE_2);
        registerColumn(21, "Trd.-3", FeedRequestParameter.P_TRADE_PRICE_3);
        registerColumn(22, "Trd.-4", FeedRequestParameter.P_TRADE_PRICE_4);

        registerColumn(23, "Y.Close", FeedRequestParameter.P_YEST_CLOSE);
        registerColumn(24, "Y.Bid", FeedRequestParameter.P_YEST_BID);
        registerColumn(25, "Y.Offer", FeedRequestParameter.P_YEST_OFFER);
        registerColumn(26, "Sprd %", FeedRequestParameter.P_SPREAD_PC);
        registerColumn(27, "B/S Ind", FeedRequestParameter.P_BUY_SELL_UNKNOWN);
        registerColumn(28, "Buys", FeedRequestParameter.P_BUY_VOLUME);
        registerColumn(29, "Sell", FeedRequestParameter.P_SELL_VOLUME);
        registerColumn(30, "Unknwn", FeedRequestParameter.P_UNKNOWN_VOLUME);
        registerColumn(31, "Buy %", FeedRequestParameter.P_BUY_PC);
        registerColumn(32, "Sell %", FeedRequestParameter.P_SELL_PC);
        registerColumn(33,"? %", FeedRequestParameter.P_UNKNOWN_PC);

        registerColumn(34,"Trades", FeedRequestParameter.P_NUM_TRADES);
        registerColumn(35, "Flags", FeedRequestParameter.P_FLAGS);
        registerColumn(36,"O.Chg", FeedRequestParameter.P_OPEN_CHANGE);
        registerColumn(37,"Opn %", FeedRequestParameter.P_OPEN_CHANGE_PC);
        registerColumn(38, "Change", FeedRequestParameter.P_LAST_CHANGE_TIME);
        registerColumn(39, "Exchg", FeedRequestParameter.P_UNDEFINED);
        registerColumn(40, "Memo", FeedRequestParameter.P_UNDEFINED);
        registerColumn(41, "RN", FeedRequestParameter.P_NEWS_COUNT_NEWS_REG);
        registerColumn(42,"NRN", FeedRequestParameter.P_NEWS_COUNT_NEWS_NON_REG);
        registerColumn(43, "News", FeedRequestParameter.P_NEWS_COUNT_NEWS_ALL);

        registerColumn(44, " ", FeedRequestParameter.P_UNDEFINED);
        registerColumn(45, "P/E", FeedRequestParameter.P_UNDEFINED);
        registerColumn(46, "Mkt Cap", FeedRequestParameter.P_UNDEFINED);
        registerColumn(47, "Sector", FeedRequestParameter.P_UNDEFINED);
        registerColumn(48, "Op. Margin", FeedRequestParameter.P_UNDEFINED);
        registerColumn(49, "PEG", FeedRequestParameter.P_UNDEFINED);
        registerColumn(50, "EPS", FeedRequestParameter.P_UNDEFINED);
        registerColumn(51, "EPS Growth", FeedRequestParameter.P_UNDEFINED);
        registerColumn(52, "Rev Growth", FeedRequestParameter.P_UNDEFINED);
        registerColumn(53, "Interest Cover", FeedRequestParameter.P_UNDEFINED);
        registerColumn(54, "Net Cur Assets", FeedRequestParameter.P_UNDEFINED);

        registerColumn(55, "PP Short", FeedRequestParameter.P_UNDEFINED);
        registerColumn(56, "PP Long", FeedRequestParameter.P_UNDEFINED);
        registerColumn(57, "Tick Size", FeedRequestParameter.P_UNDEFINED);
        registerColumn(58, "Activator", FeedRequestParameter.P_UNDEFINED);
        registerColumn(59, "Currency", FeedRequestParameter.P_FEED_CURRENCY);
    }

    /**
     * The column argument is used only as the key in the parameter-to-column map; list position
     * comes from call order. P_UNDEFINED columns are kept in the lists to hold their index but
     * never enter the map, so they have no reverse lookup.
     */
    private static void registerColumn(Integer column, String nameId, FeedRequestParameter requestParameter) {
        monitorColumnFeedParameter.add(requestParameter);
        if (requestParameter != FeedRequestParameter.P_UNDEFINED)
            mapFeedParameterToMonitorColumn.put(requestParameter, column);
        monitorColumnLanguageNeutralNameId.add(nameId);
    }

    // ============ INSTANCE VARIABLES =================================
    // Each column that appears within the monitor, with 0 being leftmost
    private Vector<Integer> columnTypes;

    /** data model: list of stocks being tracked and their quotes (one quote at a time) */
    protected Vector<Level1Quote> quotes;

    // Mapping between a position in feedSymbols and the corresponding index in quotes or extraQuotes
    // The index could be regular index, or beyond quotes list to signify one of extraQuotes
	private Vector<Integer> feedSymbolsIndexes;  // 1:1 with feedSymbols

    // Store of feed items to symbol quotes
    private Vector<Level1Quote> feedSymbols;
    private Vector<MonitorItem> feedItems;
    protected String name;
    protected Integer monitorId;
    private Locale language;
    protected boolean streamingEnabled = true;  // Flag which if set to false turns streaming off (default true)

    /**
     * Subscriber data model for notifications
     */
    private final EventPublisher publisher= new EventPublisher();

    protected Monitor() {
    }

    public Monitor(MonitorConfiguration monitorConfiguration, int[] monitorFixedColumnTypes) {
        this.name = monitorConfiguration.getName();
        this.monitorId = monitorConfiguration.getId();

        this.language = new Locale("us");

        this.initWithSymbols(monitorConfiguration.getTickers(), monitorFixedColumnTypes);
    }

    public Monitor(String symbol, int[] monitorFixedColumnTypes) {
        this.name = String.format("Single symbol monitor (%s)", symbol);
        this.monitorId = Integer.valueOf(0);

        this.language = new Locale("us");
        Vector<Symbol> symbols = new Vector<Symbol>();
        symbols.add(new Symbol(symbol));

        this.initWithSymbols(symbols, monitorFixedColumnTypes);
    }

    /**
     * Creates a Monitor for the specified symbols.
     *
     * @param symbols The list of symbols to monitor.
     * @param monitorId The ID of the server-side monitor.
     */
    public Monitor(List<? extends Symbol> symbols, int monitorId, int[] monitorFixedColumnTypes) {
        this.initWithSymbols(symbols, monitorFixedColumnTypes);

        this.monitorId = monitorId;
    }

    /**
     * Monitor with unregistered symbols.  We preload quotes for these symbols.
     *
     * @param symbols Symbols to monitor.  These can be symbols directly created by the caller
     *     (i.e. 'new Symbol("^FTSE")'), or symbols that have been retrieved without streaming info.
     * @param name Tag name for this monitor.
     * @param monitorFixedColumnTypes Array of monitor columns that will be initially displayed.
     */
    public Monitor(List<? extends Symbol> symbols, String name, int[] monitorFixedColumnTypes) {
        this(symbols, name, false, monitorFixedColumnTypes);
    }

    /**
     * A monitor that can handle dynamically changing symbols, or preloaded quotes.
     *
     * @param symbols
     * @param name
     * @param useLevel1Quotes
     *     True if the symbols list contains Level1Quotes, or if we have a set of Symbols for which we wish to retrieve
     *     Level1Quote values (which is the default behaviour if the client passes in a list of Symbols).
     * @param monitorFixedColumnTypes Array of monitor columns that will be initially displayed.  These can be changed after creation or before re-initialization.
     */
    public Monitor(List<? extends Symbol> symbols, String name, boolean useLevel1Quotes, int[] monitorFixedColumnTypes) {
        if (useLevel1Quotes) {
            // copy over quotes for use
            initWithQuotes(symbols, monitorFixedColumnTypes);
        }
        else {
            initWithSymbols(symbols, monitorFixedColumnTypes);
        }

        this.monitorId = Integer.valueOf(0);
        this.name = name;
    }

    public Monitor(List<? extends Symbol> symbols, int[] monitorFixedColumnTypes) {
        this.initWithSymbols(symbols, monitorFixedColumnTypes);

        this.monitorId = Integer.valueOf(0);
    }

    public Monitor(String symbol) {
        this(symbol, s_defaultFixedColumns);
    }

    public Monitor(MonitorConfiguration monitorConfiguration) {
        this(monitorConfiguration, s_defaultFixedColumns);
    }

    public Monitor(List<? extends Symbol> symbols) {
        this(symbols, s_defaultFixedColumns);
    }

    public Monitor(List<? extends Symbol> symbols, int monitorId) {
        this(symbols, monitorId, s_defaultFixedColumns);
    }

    /** Monitor with unregistered symbols.  We preload quotes for these symbols.
     *
     * @param symbols Symbols to monitor.  These can be symbols directly created by the caller
     *     (i.e. 'new Symbol("SML")', or symbols that have been retrieved without streaming info.
     * @param name Tag name for this monitor
     */
    public Monitor(List<? extends Symbol> symbols, String name) {
        this(symbols, name, s_defaultFixedColumns);
    }

    /**
     * A monitor that can handle dynamically changing symbols, or preloaded quotes.
     *
     * @param symbols
     * @param name
     * @param useLevel1Quotes
     *     True if the symbols list contains Level1Quotes, or if we have a set of Symbols for which we wish to retrieve
     *     Level1Quote values (which is the default behaviour if the client passes in a list of Symbols).
     */
    public Monitor(List<? extends Symbol> symbols, String name, boolean useLevel1Quotes) {
        this(symbols, name, useLevel1Quotes, s_defaultFixedColumns);
    }

    /** initialise with list of symbols and preloaded Level1Quotes for them.
     */
    protected void initWithSymbols(List<? extends Symbol> symbols, int[] monitorFixedColumnTypes) {
        if (symbols != null && symbols.size() > 0) {
            this.quotes = new Vector<Level1Quote>(symbols.size());
            // copy over quotes for use
            for (Symbol symbol : symbols) {
                Level1Quote quote = new Level1Quote(symbol);
                this.quotes.add(quote);
            }
        }

        initColumns(monitorFixedColumnTypes);
    }

    /** initialise with preloaded Level1Quote holding actual quote details */
    protected void initWithQuotes(List<? extends Symbol> quotes, int[] monitorFixedColumnTypes) {
        if (quotes != null && quotes.size() > 0) {
            this.quotes = new Vector<Level1Quote>(quotes.size());
            // copy over quotes for use
            for (Symbol entry : quotes) {
                if (entry instanceof Level1Quote) {
                    // preloaded quote
                    Level1Quote quote= (Level1Quote)entry;
                    this.quotes.add(quote);
                }
                else {
                    // create quote with placeholder values
                    Level1Quote quote = new Level1Quote(entry);
                    this.quotes.add(quote);
                }
            }
        }

        initColumns(monitorFixedColumnTypes);
    }

    protected void initColumns(int[] monitorFixedColumnTypes) {
        columnTypes = new Vector<Integer>(16);
        for (int i= 0; i < monitorFixedColumnTypes.length; i++) {
            columnTypes.add(Integer.valueOf(monitorFixedColumnTypes[i]));
        }
    }

	/**
     * Initializes the feed for streaming using the specified monitor
     * See if monitor can be initialised, if OK then create the  feed
     * that will stream info into it.
     *
     * @return true if initialization was successful; false otherwise
     */
    public Boolean initializeFeed() {
        // An already running feed counts as success, so calling this twice does not rebuild the
        // request or register the monitor again.
        if (this.checkFeed())
            return true;

        // With no quotes no feed is built and false is returned; feedSymbols stays null in that
        // case, and lookups by symbol find nothing.
        if (this.quotes == null || this.quotes.size() == 0) {
	        return false;
        }

        feedSymbols = new Vector<Level1Quote>(this.quotes.size());
        feedSymbolsIndexes = new Vector<Integer>(this.quotes.size());
        // Without column types each quote is assumed to need three items, which only sizes the
        // vector; it grows by five quotes' worth of items at a time.
        int columns= columnTypes != null ?  columnTypes.size() : 3;
        feedItems= new Vector<MonitorItem>(this.quotes.size() * columns, 5 * columns);
        FeedRequest freq = new FeedRequest("monitor");

	    addQuotesToRequest(this.quotes, freq);
	    addExtraQuotesToRequest(freq);
	    updateFeedSymbolIndexes();

	    // When no quote is streamable or no column maps to a feed parameter, no feed is started,
	    // yet true is still returned.
	    if (feedItems.size() > 0) {
            feed= new Feed("Monitor", freq.output, freq.size(), this);
            feed.start();

            // connect to the singleton Streamer, and register this monitor.
            StreamerConnection.getInstance().registerActiveMonitor(this);
        }

        return true;
    }

    /**
     * The ordinal continues from the current size of feedSymbolsIndexes so that quotes added by a
     * later call get numbers after the earlier ones. Each feed item is numbered by its position in
     * feedItems, which must match the order parameters are added to the request, since
     * processContent looks items up by that position.
     */
    protected void addQuotesToRequest(List<? extends Level1Quote> quotes, FeedRequest freq) {
        int feedSymbolOrdinal = this.feedSymbolsIndexes.size();
        for (int i= 0; i < quotes.size(); i++) {
            Level1Quote quote= quotes.get(i);
            String feedSymbol= quote.getFeedSymbol();
            // Quotes that are not streamable, have no feed symbol or use "%" get no ordinal and no
            // items, so feedSymbols can be shorter than quotes.
            if (!quote.isStreamable() || feedSymbol == null || feedSymbol.equals("%")) continue;

            freq.addSymbol(feedSymbol);
            this.feedSymbols.add(quote);
	        // At this point the stored value equals the ordinal, not the quote's index in quotes;
	        // updateFeedSymbolIndexes makes it match the list position once the request is built.
	        this.feedSymbolsIndexes.add(feedSymbolOrdinal);

            // store specific columns (request parameters) for each symbol
            Vector<Integer> columnTypes= getColumnTypesForQuote(quote);
            if (columnTypes == null) {
                // columns not specific to this quote, so just use the fixed set for the whole monitor
                columnTypes= this.columnTypes;
            }
            int columns = columnTypes.size();
            for (int j = 0; j < columns; j++) {
                int monitorColumn= columnTypes.get(j).intValue();
					FeedRequestParameter param = monitorColumnFeedParameter.get(monitorColumn);
					// Columns without a feed parameter (value at or below P_UNDEFINED) are
					// skipped, so they produce neither an item nor a request parameter, keeping
					// the two aligned.
					if (param == null || param.value() <= FeedRequestParameter.P_UNDEFINED.value()) {
						continue;
					}
				feedItems.add(new MonitorItem(feedSymbolOrdinal, monitorColumn));
				freq.addParam(param.value());
			}
            feedSymbolOrdinal++;
        }
    }

    /**
     * Hook for subclasses to give a quote its own columns; returning null falls back to the
     * monitor-wide set.
     */
    protected Vector<Integer> getColumnTypesForQuote(Level1Quote quote) {
        return columnTypes;
    }

    @Override
    public void closeFeed() {
        StreamerConnection.getInstance().unregisterActiveMonitor(this);
        super.closeFeed();
    }

	/** process data received by streamer
     *
     * Delegates it to the current model.
     *
     * @param data data received from feed
     */
	@Override
	public void processContent(FeedContent data) {
    	// A negative id carries no item and is ignored.
    	if (data.id < 0) return;

        // data.id is the position of the item in feedItems, in request order. For example, with
        // two quotes and three feed columns each, id 4 is the second quote's second column.
        MonitorItem item= feedItems.get(data.id);
        int symbolOrdinal = item.feedQuoteOrdinal;
        if (symbolOrdinal >= this.feedSymbols.size())
            return;
        // The returned index is what observers receive: the quote's position in quotes after
        // sorting, or past its end for an extra quote.
        int symbolIndex = getFeedSymbolQuoteIndex(symbolOrdinal);
        if (symbolIndex == -1) return;

        Level1Quote quote= this.feedSymbols.get(symbolOrdinal);

        // quote has been removed from the monitor
        if ((quote.getFlags() & Level1Quote.L1QF_REMOVED) != 0)
            return;

        int monitorColumn= item.monitorColumn;
        // Observers are told only when the quote reports that the field value was set.
        if (quote.setQuoteFieldValue(monitorColumn, data.contents, data.flags)) {
            publisher.notifyObservers(quote, monitorColumn, symbolIndex, symbolOrdinal, this);
        }
	}

	// so far its thread safe since only the sort changes the indices.
	private synchronized int getFeedSymbolQuoteIndex(int symbolOrdinal) {
		return this.feedSymbolsIndexes.get(symbolOrdinal).intValue();
	}

    // ==================== DATA MODEL ACCESSORS =========================
        /** get quotes -- returns list of quotes currently monitored */
    public Vector<Level1Quote> getQuotes() {
        return this.quotes;
    }

    public Vector<Level1Quote> getFeedQuotes() {
        return this.feedSymbols;
    }

    // ==================== EVENT LISTENERS =========================

    /** Register an observer to receive notifications of updates to any quote field.
     *
     * @param observer An observer to notify.
     */
    public void registerMonitorObserver(MonitorObserver observer) {
        publisher.registerMonitorObserver(observer);
    }

    /** Unregister an observer of the monitor.
     *
     * @param observer The observer to remove.
     */
    public void unregisterMonitorObserver(MonitorObserver observer) {
        publisher.unregisterMonitorObserver(observer);
    }

    /**
     * Register an observer to receive updates to any field on a specific quote (specified by
     * quote index).
     *
     * @param feedQuoteIndex The index of a quote in the feedSymbols list.
     * @param observer An observer to receive updates for that quote.
     */
    public void registerQuoteObserver(int feedQuoteIndex, SingleQuoteObserver observer) {
        publisher.registerQuoteObserver(feedQuoteIndex, observer);
    }

    /**
	 * Unregister an observer from the events of the specified quote.
	 * 
	 * @param symbolName
	 *            The quote.
	 * @param observer
	 *            The observer.
	 */
	public void unregisterQuoteObserver(String symbolName, SingleQuoteObserver observer) {
		int quoteIndex = feedQuoteIndexForSymbol(symbolName);
		if (quoteIndex >= 0) {
			publisher.unregisterQuoteObserver(quoteIndex, observer);
		}
	}

    /**
     * Register an observer to receive information about changes to the quote with the specified
     * symbol.
     *
     * @param symbolName The symbol of the quote to receive notifications for.
     * @param observer The observer to notify.
     */
    public void registerQuoteObserver(String symbolName, SingleQuoteObserver observer) {
        int quoteIndex = feedQuoteIndexForSymbol(symbolName);
        if (quoteIndex >= 0) {
            publisher.registerQuoteObserver(quoteIndex, observer);
        }
    }

	/** Check if a symbol is contained within the current stocks list.
	 *
	 * @param symbolName
	 *            The symbol to look for.
	 * @return True if the symbol is found in the current stocks list.
	 */
	public boolean containsSymbol(String symbolName) {
		for (Symbol symbol: feedSymbols) {
			if (symbol.getFeedSymbol().equalsIgnoreCase(symbolName)) {
				return true;
			}
		}
		
		return false;
	}

	/** Find the index of the quote for the specified symbol.
     *
     * @param symbolName The symbol to look for.
     * @return The index of the quote, or -1 if not found.
     */
    public int feedQuoteIndexForSymbol(String symbolName) {
        if (this.feedSymbols == null) return -1;
        for (int i = 0; i < this.feedSymbols.size(); i++) {
            if (this.feedSymbols.elementAt(i).getFeedSymbol().equalsIgnoreCase(symbolName))
                return i;
        }

        return -1;
    }
	
	public Level1Quote getFeedQuoteForSymbol(String symbolName) {
		int index = feedQuoteIndexForSymbol(symbolName);
        if (index >= 0) return this.feedSymbols.elementAt(index);
        return null;
	}

	public Level1Quote getFeedQuote(int index) {
		if (index < 0 || index >= this.feedSymbols.size()) return null;
		return this.feedSymbols.elementAt(index);
	}

	/** Get the monitor name.
     *
     * @return The monitor name.
     */
    public String getName() {
        return this.name;
    }

	// a simple mapping mechanism from Symbol(quote) to quote index allows finding a symbol and its items.
	private synchronized void updateFeedSymbolIndexes() {
		if (this.feedSymbolsIndexes == null) return;

		for (int i = 0; i < this.feedSymbols.size(); i++) {
			Level1Quote quote = this.feedSymbols.get(i);
			
			int newIndex = this.quotes.indexOf(quote);
			if (newIndex == -1) {
				int extraQuoteIndex = getIndexOfExtraQuote(quote);
				newIndex = this.quotes.size() + extraQuoteIndex;
			}
			
			this.feedSymbolsIndexes.set(i, newIndex);
		}
	}

    /** Remove Level1Quote for symbol, if present from monitor
     *
     * @return removed quote - null if no quote to remove
     */
    public synchronized Level1Quote removeQuoteFor(Symbol symbol) {
        int index= getQuoteIndexOf(symbol);

        Level1Quote quote= null;
        if (index != -1 ) {
            quote= this.quotes.get(index);

	        // mark the quote as removed
	        quote.setFlags(quote.getFlags() | Level1Quote.L1QF_REMOVED);
	        this.quotes.remove(index);
	        updateFeedSymbolIndexes();
        }
        return quote;
    }

	/** Get the index of the quote associated with symbol in the monitor's quotes list */
	private int getQuoteIndexOf(Symbol symbol) {
		// Relies on Vector.indexOf using equals between the Symbol argument and the stored
		// Level1Quote instances.
		return this.quotes.indexOf(symbol);
	}

	public boolean isFeedConnected() {
		return checkFeed();
	}

    /**
     * Gets the server-side ID for the monitor, if defined.
     *
     * @return The ID of the monitor.
     */
    public int getMonitorId() {
        return this.monitorId;
    }

	/**
	 * Sorts quotes by the numeric value of one column, ascending when colSortOrderAsc is true.
	 * Observers are told after the feed indexes
	 * have been rebuilt.
	 */
	public synchronized void sortQuotes(int column, final boolean colSortOrderAsc) {
        if (quotes == null) return;

		Collections.sort(this.quotes, new Comparator<Level1Quote>() {
			@Override
			public int compare(Level1Quote a, Level1Quote b) {

				// getValueForColumn must not return null for any quote, or unboxing throws during
				// the sort.
				return Double.compare(a.getValueForColumn(column).doubleValue(), b.getValueForColumn(column).doubleValue()) * (colSortOrderAsc ? +1 : -1);
    		}
    	});

		updateFeedSymbolIndexes();
        
        publisher.notifyObserversQuoteListChanged(this);
	}

    /**
     * Flag which can be set to turn streaming on or off
     */
    public boolean isStreamingEnabled() {
        return this.streamingEnabled;
    }

    public void setStreamingEnabled(boolean enable) {
        this.streamingEnabled = enable;
    }

    // ====== handling of extra quotes: quotes we have and need to stream specially for any odd reason ========
    protected void addExtraQuotesToRequest(FeedRequest freq) { };
	private int getIndexOfExtraQuote(Level1Quote quote) { return -1; };

    private static class MonitorItem
    {
        /**
         * quoteIndex is stored as the feed ordinal, an index into feedSymbols, not into quotes.
         */
        public MonitorItem(int quoteIndex, int monitorColumn)
        {
            this.feedQuoteOrdinal= quoteIndex;
            this.monitorColumn= monitorColumn;
        }

        private final int feedQuoteOrdinal;
        private final int monitorColumn;
    }


    /**
     * Dispatches monitor and quote events to registered observers.
     */
    private class EventPublisher {
        // Registered observers of the monitor.
        private final List<MonitorObserver> monitorObservers;

        // Identifies observers of individual quotes.
        // The quote observers map from key quoteIndex -> value list of observers.
        private final SparseArray<List<SingleQuoteObserver>> quoteObservers;

        private EventPublisher() {
            this.quoteObservers = new SparseArray<List<SingleQuoteObserver>>();
            this.monitorObservers = new Vector<MonitorObserver>();
        }

        /**
         * Register an observer for events on the monitor.
         *
         * @param listener The event listener to add.
         */
        public synchronized void registerMonitorObserver(MonitorObserver listener) {
            if (!this.monitorObservers.contains(listener)) {
                this.monitorObservers.add(listener);
            }
        }

        /**
         * Unregister a monitor observer.
         *
         * @param listener The event listener to remove.
         */
        public synchronized void unregisterMonitorObserver(MonitorObserver listener) {
            if (this.monitorObservers.contains(listener)) {
                this.monitorObservers.remove(listener);
            }
        }

        /**
         * Adds an observer for a quote.
         *
         * @param feedQuoteIndex Index of the observed quote in the feedQuote list.
         * @param observer The observer to register.
         */
        public synchronized void registerQuoteObserver(int feedQuoteIndex, SingleQuoteObserver observer) {
            // Duplicate registrations of the same observer are not checked, so it would be
            // notified once per registration.
            List<SingleQuoteObserver> quoteObserverList = this.quoteObservers.get(feedQuoteIndex);

            if (quoteObserverList == null) {
                quoteObserverList = new Vector<SingleQuoteObserver>();
                this.quoteObservers.put(feedQuoteIndex, quoteObserverList);
            }

            quoteObserverList.add(observer);
        }
        
        /**
		 * Unregister an observer for a quote.
		 * 
		 * @param feedQuoteIndex
		 *            Index of the observed quote in the feedQuote list.
		 * @param observer
		 *            The observer to unregister.
		 */
		public synchronized void unregisterQuoteObserver(int feedQuoteIndex,
				SingleQuoteObserver observer) {
			List<SingleQuoteObserver> quoteObserverList = this.quoteObservers.get(feedQuoteIndex);

			if (quoteObserverList == null) {
				return;
			}

			if (quoteObserverList.contains(observer)) {
				quoteObserverList.remove(observer);
			}
		}

        /**
         * Notifies the observers of a change in one of the values of a specific quote.
         *
         * @param symbol The updated quote.
         * @param monitorColumn The fixed type of the value which has changed (i.e. its column in the
         *                      Monitor table).
         * @param feedQuoteIndex The position of the quote in the monitor list.
         * @param feedQuoteOrdinal The index of the quote in the feedSymbols list.
         * @param monitor The monitor that updated the quote.
         */
        private synchronized void notifyObservers(Symbol symbol, int monitorColumn, int feedQuoteIndex, int feedQuoteOrdinal, Monitor monitor) {
            // Monitor observers get the list position; quote observers are looked up by the
            // feedSymbols index they registered with.
            for (MonitorObserver observer : monitorObservers) {
                observer.onMonitorQuoteFieldChanged(feedQuoteIndex, monitorColumn, monitor);
            }

            if (quoteObservers.size() > 0) {
                List<SingleQuoteObserver> quoteObserverList = quoteObservers.get(feedQuoteOrdinal);

                if (quoteObserverList != null && quoteObserverList.size() > 0) {
                    // Notify any observers for the specific quote which has updated
                    for (SingleQuoteObserver observer : quoteObserverList) {
                        observer.onQuoteFieldChanged(symbol, monitorColumn, monitor);
                    }
                }
            }
        }

        /**
         * Notifies the observers that the order of quotes in the list holding the symbols being streamed has changed.
         *
         * @param monitor The monitor that updated the quote.
         */
        private synchronized void notifyObserversQuoteListChanged(Monitor monitor) {
            for (MonitorObserver observer : monitorObservers) {
                observer.onMonitorQuotesChanged(monitor);
            }
        }
    }

    /**
     * Observer interface to enable updates to be received when quote values have been updated.
     */
    public interface MonitorObserver {

        /**
         * Invoked when the value of one of the fields has changed.
         *
         * @param feedQuoteIndex The index of the quote in the internal monitor ordered array.
         * @param monitorColumn The column in the monitor corresponding
         * to the updated value.
         * @param monitor The originating monitor.
         */
        void onMonitorQuoteFieldChanged(int feedQuoteIndex, int monitorColumn, Monitor monitor);

        /**
         * Invoked when the quote list or the order of the quotes has been updated.
         *
         * @param monitor The originating monitor.
         */
        void onMonitorQuotesChanged(Monitor monitor);
    }

    /**
     * Interface which observers can implement to receive events for specific quotes.
     */
    public interface SingleQuoteObserver {

        /**
         * Invoked when the value of one of the fields has changed.
         *
         * @param symbol The updated quote.
         * @param field The field whose value has changed.
         * @param monitor The originating monitor.
         */
        void onQuoteFieldChanged(Symbol symbol, int field, Monitor monitor);
    }
}
