/*
 * Keeps a newest-first list of at most 200 trades built from feed items. processFeedItem buffers
 * field items in lines by id minus feedOffset; a command item then adds, deletes or updates the
 * trade whose number sits in the TCOL_NUM slot, and the buffer is cleared. Added trades get
 * price-direction and alternating parity flags, and counts of added and removed rows accumulate
 * until updateObserver reports and resets them.
 */
package com.rallanor.android.streamer.client.model;

import com.rallanor.android.streamer.client.Feed;
import com.rallanor.android.streamer.client.FeedContent;
import com.rallanor.android.streamer.client.Settings;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TradesList
{
	
	/**
	 * One trade row; sizes and volumes are indexed by the TDIR constants, so a direction must be
	 * 0, 1 or 2.
	 */
	public class Trade
	{
		double[] sizes;
		int[] volumes;
		double price;
		Date time;
		double size;
		String type;
		String flags;
		String exchange;
		String bid;
		String offer;
		String buySellIndicator;
		
		String displayNum;
		int num;
		String tradescode;
		String buySellUnknown;
		
		Date addedOrUpdatedTime;
		int displayFlags;
		
		public static final int TDIR_BUY = 0;
		public static final int TDIR_SELL = 1;
		public static final int TDIR_UNKNOWN = 2;
		
		
		/**
		 * Bits combined into displayFlags: bit 0 is odd parity, bits 1 and 2 are price down and
		 * up, and TDF_PRICE_UP_DOWN_MASK selects both direction bits.
		 */
		public static final int TDF_EVEN = 0x0000;
		public static final int TDF_ODD = 0x0001;
		public static final int TDF_PRICE_DOWN = 0x0002;
		public static final int TDF_PRICE_UP_DOWN_MASK = 0x000006;
		public static final int TDF_PRICE_UP = 0x0004;
		public Trade()
		{
			sizes = new double[3];
			volumes = new int[3];
		}
		
		void setSize(double size, int direction)
		{
			sizes[direction] = size; 
		}
		
		void setVolume(int volume, int direction)
		{
			volumes[direction] = volume; 
		}

		public double sizeFor(int direction)
		{
			return sizes[direction];
		}
		
		public int volumeFor(int direction)
		{
			return volumes[direction];
		}
		
		public double getPrice() {
			return price;
		}

		public double getSize() {
			return size;
		}

		public Date getDate() {
			return time;
		}

		public Date getAddedOrUpdatedTime() {
			return addedOrUpdatedTime;
		}

		public int getDisplayFlags() {
			return displayFlags;
		}
		
	
		
	}
	
	public static final int TCOL_NUM = 14;
	
	/**
	 * Offsets from feedOffset into lines; offset 17, equal to TRADES_FEEDLINE_LENGTH and
	 * TCOL_LIST_COMMAND, carries the command letter, and processFeedItem rejects offsets above it.
	 */
	public static final int TCOL_TIME = 0;
	public static final int TCOL_PRICE = 1;
	public static final int TCOL_SIZE = 2;
	public static final int TCOL_TYPE = 3;
	public static final int TCOL_FLAGS = 4;
	public static final int TCOL_EXCHANGE = 5;
	public static final int TCOL_BID = 6;
	public static final int TCOL_OFFER = 7;
	public static final int TCOL_BUY = 8;
	public static final int TCOL_SELL = 9;
	public static final int TCOL_UNKNOWN = 10;
	
	public static final int TCOL_BUY_VOLUME = 11;
	public static final int TCOL_SELL_VOLUME = 12;
	public static final int TCOL_UNKNOWN_VOLUME = 13;
	
	public static final int TCOL_BUYSELL_INDICATOR = 22;
	
	public static final int TCOL_BUY_SELL_UNKNOWN = 15;
	public static final int TCOL_V1_TRADES_CODE = 16;
	public static final int TCOL_LIST_COMMAND = 17;
	public static final int TCOL_SPECIAL_C = 20;
	public static final int TCOL_SPECIAL_T = 21;
	
	protected static final int TRADES_FEEDLINE_LENGTH = 17;
	
	protected static final int DISCONNECTED = 2;
	protected static final int LOADED = 1;
	protected static final int CONNECTED = 0;
	
	/**
	 * Trade numbers at or above this show with a "+" prefix and the offset removed, e.g. 2000005
	 * displays as "+5".
	 */
	static int OFEX_TRADE_OFFSET = 2000000;
	
	
	private final Vector<Trade> trades = new Vector<>(200);
	
	FeedContent[] lines = new FeedContent[TRADES_FEEDLINE_LENGTH];
	Feed feed;
	double lastPrice;
	int feedOffset;
	Date curTime;
	Date lastUpdatedTime;
	
	int addedRows;
	int removedRows;
	
	/**
	 * Ring of 60 per-slot trade counts: addTrade counts into the slot at flowPos once loading is
	 * complete, and processFlow moves to the next slot and totals the ring into tradeFlowTotal.
	 */
	int[] tradeFlow;
	int flowPos;
	int tradeFlowTotal;
	
	int nextFlowProcess;
	
	int hits;

	boolean handlePlusTrades;
	
	protected static final int TRADE_FLOW_ITEM_COUNT = 60;
	boolean odd;
	
	public TradesList(Feed feed, int offset)
	{
		super();
		tradeFlow = new int[TRADE_FLOW_ITEM_COUNT];
		this.feed = feed;
		this.feedOffset = offset;
		for (int i = 0; i < TRADE_FLOW_ITEM_COUNT; i++)
			tradeFlow[i] = 0;
		
		handlePlusTrades = false;
		

	}
	

	public synchronized void resetUpdateCounts()
	{
		addedRows = removedRows = 0;
	}
	
	
	/**
	 * Steps flowPos forward, wrapping 59 to 0, and zeroes that slot before summing, so the total
	 * covers the other 59 slots.
	 */
	private void processFlow()
	{
		if (++flowPos == TRADE_FLOW_ITEM_COUNT)
			flowPos = 0;
		tradeFlow[flowPos] = 0;
		tradeFlowTotal = 0;
		for (int i = 0; i < TRADE_FLOW_ITEM_COUNT; i++)
		{
			tradeFlowTotal += tradeFlow[i];
		}
	}
	
	/**
	 * Searches from the end toward the front and returns the matching index or -1; with duplicate
	 * numbers the highest index wins.
	 */
	private int getTradePosByNumber(int tradeNum)
	{
		int resultPos = -1;
		for (int currentTradePos = trades.size() - 1; currentTradePos >= 0; currentTradePos--)
		{
			Trade currentTrade = trades.get(currentTradePos);
			if (currentTrade.num == tradeNum)
			{
				resultPos = currentTradePos;
				break;
			}
		}
		return resultPos;
	}
	
	/**
	 * Builds a trade from the buffered columns; a missing column leaves its field at the default,
	 * except price, which falls back to lastPrice.
	 */
	private synchronized void addTrade(int tradeNum)
	{
		if (feed.isLoadingComplete())
			tradeFlow[flowPos]++;

		int insertIndex;
		Trade newTrade = new Trade();
		if (tradeNum >= OFEX_TRADE_OFFSET)
		{
			newTrade.num = tradeNum;
			newTrade.displayNum = String.format("+%d", tradeNum - OFEX_TRADE_OFFSET);
		}
		else
		{
			newTrade.num = tradeNum;
			newTrade.displayNum = String.format("%d", tradeNum);
		}
		// The time column holds epoch seconds, e.g. "1700000000" becomes 1700000000000 ms.
		if (lines[TCOL_TIME] != null)
			newTrade.time = new Date(Long.parseLong(lines[TCOL_TIME].contents) * 1000L);

		if (feed.isLoadingComplete()) {
			newTrade.addedOrUpdatedTime = new Date();
		} else {
			// still loading - use the trade's own time instead
			if (newTrade.time != null && newTrade.time.getTime() > 0)
				newTrade.addedOrUpdatedTime = newTrade.time;
			else
				newTrade.addedOrUpdatedTime = new Date(0);
		}
		
		
		if (lines[TCOL_PRICE] != null)
		{
			newTrade.price = FeedContent.parseDouble(lines[TCOL_PRICE].contents);	
			// A price at or below PRICE_EPSILON counts as missing and takes the last price seen.
			if (newTrade.price <= Settings.PRICE_EPSILON)
				newTrade.price = lastPrice;
		}
		else
			newTrade.price = lastPrice;
		if (lines[TCOL_SIZE] != null)	
		{
			if (lines[TCOL_SIZE].contents.equalsIgnoreCase(" "))
				newTrade.size = 0;
			else
				newTrade.size = FeedContent.parseDouble(lines[TCOL_SIZE].contents);
		}
		if (lines[TCOL_TYPE] != null)
			newTrade.type = lines[TCOL_TYPE].contents;
		if (lines[TCOL_FLAGS] != null)
			newTrade.flags = lines[TCOL_FLAGS].contents;
		if (lines[TCOL_EXCHANGE] != null)
			newTrade.exchange = lines[TCOL_EXCHANGE].contents;
		if (lines[TCOL_BID] != null)
			newTrade.bid = lines[TCOL_BID].contents;
		if (lines[TCOL_OFFER] != null)
			newTrade.offer = lines[TCOL_OFFER].contents;

		if (lines[TCOL_BUY] != null)
			newTrade.setSize(FeedContent.parseDouble(lines[TCOL_BUY].contents), Trade.TDIR_BUY);
		if (lines[TCOL_SELL] != null)
			newTrade.setSize(FeedContent.parseDouble(lines[TCOL_SELL].contents), Trade.TDIR_SELL);
		if (lines[TCOL_UNKNOWN] != null)
			newTrade.setSize(FeedContent.parseDouble(lines[TCOL_UNKNOWN].contents), Trade.TDIR_UNKNOWN);
		if (lines[TCOL_BUY_VOLUME] != null)
			newTrade.setVolume(FeedContent.parseInt(lines[TCOL_BUY_VOLUME].contents), Trade.TDIR_BUY);
		if (lines[TCOL_SELL_VOLUME] != null)
			newTrade.setVolume(FeedContent.parseInt(lines[TCOL_SELL_VOLUME].contents), Trade.TDIR_SELL);
		if (lines[TCOL_UNKNOWN_VOLUME] != null)
			newTrade.setVolume(FeedContent.parseInt(lines[TCOL_UNKNOWN_VOLUME].contents), Trade.TDIR_UNKNOWN);
		if (lines[TCOL_V1_TRADES_CODE] != null)
			newTrade.tradescode = lines[TCOL_V1_TRADES_CODE].contents;
		if (lines[TCOL_BUY_SELL_UNKNOWN] != null)
			newTrade.buySellUnknown = lines[TCOL_BUY_SELL_UNKNOWN].contents;
		
		// Needs a nonzero price and both quotes, then compares against their midpoint: bid 10 and
		// offer 11 give 10.5, so 10.8 is "U", 10.2 is "D" and 10.5 is "-". A parse failure leaves
		// the indicator null.
		if (newTrade.price != 0 && newTrade.bid != null && newTrade.offer != null)
		{
			try
			{
				double bid = FeedContent.parseDouble(newTrade.bid);
				double ask = FeedContent.parseDouble(newTrade.offer);
				double marketPrice = 0.5*(ask + bid);
				if (newTrade.price > marketPrice)
				newTrade.buySellIndicator = "U";
					else if (newTrade.price < marketPrice)
					    newTrade.buySellIndicator = "D";
					else
				newTrade.buySellIndicator = "-";
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		
		// A "+" trade goes before the first existing trade with an earlier time, or at the end if
		// none is earlier; e.g. times 30, 20, 10 and a new 25 give index 1.
		if (handlePlusTrades && newTrade.type.equals("+"))
		{
			// Look for the insertion point that would set this output as time descending order
			int maxPos = this.trades.size();
			for (insertIndex = 0; insertIndex < maxPos; insertIndex++) {
				Trade trade = trades.get(insertIndex);
				// as soon as we find date is not later
				if (trade.time.compareTo(newTrade.time) < 0)
				{
					break;
				}
			}
		}
		else
		{
			// Other trades go to index 0; when "+" trades lead the list, maxPos counts them and
			// the new trade goes after them only if the first trade past them is later than it.
			int maxPos = 0;
			if (handlePlusTrades)
			{
				// Look for the end of the "+" trades
				while (maxPos < this.trades.size() && trades.get(maxPos).type.equals("+"))
					maxPos++;
			}
			insertIndex = 0;
			if (maxPos != 0)
			{
				while (insertIndex < maxPos && trades.get(maxPos).time.compareTo(newTrade.time) > 0)
					insertIndex++;
			}
		}
		// now set the insert flags properly

		if (Math.abs(lastPrice - newTrade.price) > Settings.PRICE_EPSILON)
		{
			if ((newTrade.price - lastPrice) > Settings.PRICE_EPSILON)
				newTrade.displayFlags |= Trade.TDF_PRICE_UP;
			else
				newTrade.displayFlags |= Trade.TDF_PRICE_DOWN;
			lastPrice = newTrade.price;
			odd = !odd;
		}
		newTrade.displayFlags |= (odd) ? Trade.TDF_ODD : Trade.TDF_EVEN;
		
		trades.insertElementAt(newTrade, insertIndex);
		++addedRows;
		// Dropping the last element keeps the cap of 200; removedRows counts drops only while
		// addedRows is at most 200, and addedRows is then clamped to 200.
		if (trades.size() > 200) {
			trades.remove(trades.size()-1); // remove the last element
			if (addedRows <= 200) {
				++removedRows;	
			}
		}
		if (addedRows > 200)
			addedRows = 200;
	}
	
	private synchronized void clearTrades()
	{
		this.trades.removeAllElements();
	}

	/**
	 * An unknown number does nothing, and a delete leaves removedRows unchanged.
	 */
	private synchronized void deleteTrade(int tradeNum)
	{
		int delPos = getTradePosByNumber(tradeNum);
		if (delPos >= 0 && delPos < trades.size())
			trades.remove(delPos);
	}

	/**
	 * Copies one buffered column into the trade, ignoring columns without a case. Size columns 8,
	 * 9 and 10 map to directions 0, 1 and 2 via col - TCOL_BUY, and time is parsed as a double, so
	 * "12.9" seconds becomes 12000 ms.
	 */
	private void updateTrade(Trade trade, int col, int pos)
	{
		switch (col)
		{
		case TCOL_TIME:
			trade.time = new Date((long)FeedContent.parseDouble(lines[col].contents) * 1000L);
			break;
		case TCOL_PRICE:
			trade.price = FeedContent.parseDouble(lines[col].contents);
			break;
		case TCOL_SIZE:
			trade.size = FeedContent.parseDouble(lines[col].contents);
			break;
		case TCOL_TYPE:
			trade.type = lines[col].contents;
			break;
		case TCOL_FLAGS:
			trade.flags = lines[col].contents;
			break;
		case TCOL_EXCHANGE:
			trade.exchange = lines[col].contents;
			break;
		case TCOL_BID:
			trade.bid = lines[col].contents;
			break;
		case TCOL_OFFER:
			trade.offer = lines[col].contents;
			break;
		case TCOL_BUY:
		case TCOL_SELL:
		case TCOL_UNKNOWN:
			trade.setSize(FeedContent.parseDouble(lines[col].contents), col - TCOL_BUY);
			break;
		case TCOL_BUY_VOLUME:
		case TCOL_SELL_VOLUME:
		case TCOL_UNKNOWN_VOLUME:
			trade.setVolume(FeedContent.parseInt(lines[col].contents), col == TCOL_BUY_VOLUME ? Trade.TDIR_BUY : col
					== TCOL_SELL_VOLUME ? Trade.TDIR_SELL : Trade.TDIR_UNKNOWN);
			break;
			
		case TCOL_NUM:
			trade.num = FeedContent.parseInt(lines[TCOL_NUM].contents);
			break;
		case TCOL_BUY_SELL_UNKNOWN:
			trade.buySellUnknown = lines[col].contents;
			break;
		case TCOL_V1_TRADES_CODE:
			trade.tradescode = lines[col].contents;
			break;
		}
	}

	/**
	 * Applies every buffered column to the trade with that number, marks each applied item with
	 * FLAG_HIGHLIGHT and stamps the trade and lastUpdatedTime with now; an unknown number does
	 * nothing.
	 */
	public synchronized void updateTrade(int tradeNum)
	{
		int updatePos = getTradePosByNumber(tradeNum);
		if (updatePos == -1)
			return;
		Trade updateTrade = trades.get(updatePos);
		if (updateTrade != null)
		{
			updateTrade.addedOrUpdatedTime = new Date();
			lastUpdatedTime = updateTrade.addedOrUpdatedTime;

			for (int i = 0; i < TRADES_FEEDLINE_LENGTH; i++)
			{
				if (lines[i] != null)
				{
					updateTrade(updateTrade, i, updatePos);
					lines[i].flags |= FeedContent.FLAG_HIGHLIGHT; // mark the line as updated
				}
			}
		}
	}

	/**
	 * A trade's field items must arrive before its command item, which acts on whatever lines
	 * holds and then clears it. A reconnect item first clears all trades; negative ids, ids
	 * outside feedOffset to feedOffset plus 17, and null contents are then ignored. E.g. with
	 * feedOffset 100, id 101 is buffered as the price and id 117 runs the command.
	 */
	public void processFeedItem(FeedContent item)
	{
		if (item.id == FeedContent.ID_HAVE_RECONNECTED) // clear data command
			clearTrades();
		if (item.id < 0)
			return;
		int itemIndex = item.id - feedOffset;
		if (itemIndex < 0 || itemIndex > TRADES_FEEDLINE_LENGTH)
			return;
		if (item.contents == null)
			return;
		if (itemIndex == TRADES_FEEDLINE_LENGTH)
		{
			int tradeNum;
			if (lines[TCOL_NUM] != null && lines[TCOL_NUM].contents != null)
				tradeNum = FeedContent.parseInt(lines[TCOL_NUM].contents);
			else
				tradeNum = 0;								   
			
			// Only the first character is read; an unknown letter is ignored but the buffer is
			// still cleared.
			switch (item.contents.charAt(0))
			{
			case 'A': //Add item
				addTrade(tradeNum);
				break;
			case 'D': //Delete item
				deleteTrade(tradeNum);
				break;
			case 'U': //Update item
				updateTrade(tradeNum);
				break;
			default:
				break;
			}

			for (int i = 0; i < TRADES_FEEDLINE_LENGTH; i++)
				lines[i] = null;
			lastUpdatedTime = new Date();
		}
		else
			lines[itemIndex] = item;
	}
	
	/**
	 * Returns the live vector, so later feed items change what the caller sees.
	 */
	public List<Trade> getTrades()
	{
		return trades;
	}
	
	public interface TradesListObserver
	{
		public void onTradesAddedToTop(TradesList list, int tradesAdded);
		public void onTradesRemovedFromBack(TradesList list, int tradesRemoved);
		public void onTradeUpdated(TradesList list, int pos);
	}
	
	
	
	/**
	 * Reports pending added then removed counts, each only when positive, and zeroes each after
	 * reporting; resetUpdateCounts discards them instead.
	 */
	public synchronized void updateObserver(TradesListObserver observer)
	{
		if (addedRows > 0)
		{
			observer.onTradesAddedToTop(this, addedRows);
			addedRows = 0;
		}
		if (removedRows > 0)
		{
			observer.onTradesRemovedFromBack(this, removedRows);
			removedRows = 0;
		}
	}
	
}
