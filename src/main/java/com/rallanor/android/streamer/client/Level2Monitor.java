package com.rallanor.android.streamer.client;

import com.rallanor.android.streamer.client.model.Level2Book;
import com.rallanor.android.streamer.client.model.TradesList;

/**
 * Subscribes to one symbol's level 2 books, trades and quote fields on a single quoteline feed and
 * sends each update by its row id.
 */
public class Level2Monitor extends BasicFeedConsumer {

  private static final int FEEDOFFSET_TRADES            = 30;
  private static final int FEEDOFFSET_QUOTE             = 50;

  private final String   symbol;
  private final String   market;

  public interface Level2OrderBookObserver {
    void onBookChanged();
  }

  private Level2Book    buy       = null;
  private Level2Book    sell      = null;

  private TradesList    trades    = null;

  public Level2Monitor(String symbol,String market) {
    super();
    this.symbol = symbol;
    this.market = market;
  }
  /**
   * @see com.rallanor.android.streamer.client.BasicFeedConsumer#initializeFeed()
   */
  public void initializeFeed() {
    // Returning early when a feed already exists keeps a second initializeFeed call from building
    // another Feed and replacing the books that callers may still hold.
    if(checkFeed())
      return;
    FeedRequest l2Request = new FeedRequest("quoteline");

    // Add the quote symbol
    l2Request.addSymbol(symbol);

    // Level 2 Orders Id=0-4 Bid, Id=5-9 Offer
    l2Request.addParam(FeedRequestParameter.P_ORDERS_BID_TIME.value());
    // The order of these ten parameters fixes the row ids that processContent uses to tell the buy
    // book from the sell book.
    l2Request.addParam(FeedRequestParameter.P_ORDERS_BID_CODE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_BID_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_BID_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_BID_LIST_COMMAND.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_OFFER_TIME.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_OFFER_CODE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_OFFER_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_OFFER_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_ORDERS_OFFER_LIST_COMMAND.value());

    // Trades Id=30
    l2Request.addId(FEEDOFFSET_TRADES);
    l2Request.addParam(FeedRequestParameter.P_TRADES_TIME.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_TYPE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_FLAGS.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_EXCHANGE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_BID.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_OFFER.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_BUY_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_SELL_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_UNKNOWN_SIZE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_BUY_VOLUME.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_SELL_VOLUME.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_UNKNOWN_VOLUME.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_NUMBER.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_BUY_SELL_UNKNOWN.value());
    l2Request.addParam(FeedRequestParameter.P_V1_TRADES_CODE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADES_LIST_COMMAND.value());

    // Quote Level Id = 50
    l2Request.addId(FEEDOFFSET_QUOTE);
    l2Request.addParam(FeedRequestParameter.P_CUR_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_CHANGE.value());
    l2Request.addParam(FeedRequestParameter.P_CHANGE_PC.value());
    l2Request.addParam(FeedRequestParameter.P_VOLUME.value());
    l2Request.addParam(FeedRequestParameter.P_LONG_FLAGS.value());
    l2Request.addParam(FeedRequestParameter.P_BID_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_OFFER_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_NEWS_COUNT_NEWS_REG.value());
    l2Request.addParam(FeedRequestParameter.P_NEWS_COUNT_NEWS_NON_REG.value());
    l2Request.addParam(FeedRequestParameter.P_OPEN_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_HIGH_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_LOW_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_TRADE_HIGH.value());
    l2Request.addParam(FeedRequestParameter.P_TRADE_LOW.value());
    l2Request.addParam(FeedRequestParameter.P_LAST_CHANGE_TIME.value());
    l2Request.addParam(FeedRequestParameter.P_MID_PRICE.value());
    l2Request.addParam(FeedRequestParameter.P_YEST_CLOSE.value());
    l2Request.addParam(FeedRequestParameter.P_LSE_DAILY_VWAP.value());
    l2Request.addParam(FeedRequestParameter.P_NUM_TRADES.value());
    l2Request.addParam(FeedRequestParameter.P_SPREAD.value());
    l2Request.addParam(FeedRequestParameter.P_SPREAD_PC.value());

    // Create L2 feed and send request
    feed = new Feed("Level2", l2Request.toString(), l2Request.size(),this);

    // Create the order books/trade list
    buy = new Level2Book(Level2Book.Level2BookType.BUY, feed);
    sell = new Level2Book(Level2Book.Level2BookType.SELL, feed);
    trades = new TradesList(feed, FEEDOFFSET_TRADES);

    // The books and trade list are created before start() so that processContent never finds them
    // null once content begins to arrive.
    feed.start();

  }

  /*-
   * (non-Javadoc)
   * @see
   * com.rallanor.android.streamer.client.BasicFeedConsumer#processContent(com.rallanor.
   * android.streamer.client.FeedContent)
   */
  @Override
  public void processContent(FeedContent content) {
    // Negative ids are ignored. Quote-level ids (50 and above) get through these checks but
    // nothing handles them here.
    if(content.id >= 0) {
      if(content.id < FEEDOFFSET_TRADES) {
        // Ids below FEEDOFFSET_TRADES are order rows: 0-4 go to the buy book and 5-9 to the sell
        // book. Ids 10-29 match neither branch and are dropped. These bounds are tied to the order
        // of the addParam calls and to the offsets 30 and 50, so moving either constant shifts the
        // book ranges with it.
        if(content.id < (FEEDOFFSET_TRADES - 25))
          // Buy Order 0 - 4
          buy.processFeedItem(content);
        else if(content.id < (FEEDOFFSET_TRADES - 20))
          // Sell Order 5 - 9
          sell.processFeedItem(content);
      } // Trades Id = 30 - 49
      else if(content.id < FEEDOFFSET_QUOTE) { // Trades
        // Ids 30-49 all go to the trade list, which was built with FEEDOFFSET_TRADES so that it
        // can work out its own row from the id.
        trades.processFeedItem(content);
      } // Quote >= 50
    }
  }

  public TradesList getTradesList() {
    return trades;
  }

  /**
   * Get the order at the requested position from the requested order book
   *
   * @param type  - The order book (BUY or SELL)
   * @param position - The position (0 being the best order)
   * @return the Order
   */
  public Level2Book.Order getLevel2BookOrder(Level2Book.Level2BookType type, int position) {
    // Any type other than BUY, null included, falls through to the sell book. Before
    // initializeFeed this throws NullPointerException.
    if(type == Level2Book.Level2BookType.BUY)
      return buy.getOrder(position);
    return sell.getOrder(position);
  }

  /**
   * Get the prices at a certain distance from the best price
   * @param type
   * @param ticks
   * @return The Order with its price field set to be the best price plus or minus the distance
   */
  public Level2Book.Order getLevel2BookPrice(Level2Book.Level2BookType type, int ticks) {
    // Like getLevel2BookOrder, any type other than BUY reads the sell book.
    if(type == Level2Book.Level2BookType.BUY)
      return buy.getPrice(ticks);
    return sell.getPrice(ticks);
  }

  /**
   * Find out how many orders we have for a certain book
   *
   * @param type @ - The order book the best order of which is requested
   * @return The number of orders available
   */
  public int ordersCount(Level2Book.Level2BookType type) {
    if(type == Level2Book.Level2BookType.BUY)
      return buy.getOrdersCount();
    return sell.getOrdersCount();
  }

  /**
   * Find out how many prices we have for a certain book
   *
   * @param type @ - The order book the best order of which is requested
   * @return The ticks between the best price and the worst price
   */
  public int pricesCount(Level2Book.Level2BookType type) {
    if(type == Level2Book.Level2BookType.BUY)
      return buy.getPricesCount();
    return sell.getPricesCount();
  }

  /**
   * Get the rank of the price in the book for an order
   * @param type
   *          - The order book
   * @return The rank of the price in the book (0 being the best price)
   */
  public int priceRankForOrder(Level2Book.Level2BookType type, Level2Book.Order order) {
    if(type == Level2Book.Level2BookType.BUY)
      return buy.priceRankForOrder(order);
    return sell.priceRankForOrder(order);
  }
  /**
   * Get the best order for a certain order book
   *
   * @param type - The order book the best order of which is requested
   * @return The best requested order
   */
  public Level2Book.Order getBestOrderOfType(Level2Book.Level2BookType type) {
    // A null type picks the sell book.
    return (type == Level2Book.Level2BookType.BUY) ? buy.getBestPrice() : sell.getBestPrice();
  }

  /**
   * More an initialization flag, you shouldn't rely on it to declare a book empty
   * Is there a proper use for it ?
   */
  public boolean areBooksInitialized() {
    // The books are null until initializeFeed has run. This only shows that they exist, not that
    // they hold orders.
    return ((buy != null) && (sell != null));
  }

  /**
   * @return The currently monitored symbol
   */
  public String getSymbol() {
    return symbol;
  }

  /**
   * @return The market supposed to host the monitored symbol
   */
  public String getMarket() {
    return market;
  }

  /**
   * @return the greater of the numbers of orders in the two books
   */
  public int getMaxL2OrderCount() {
    // This needs both books, so it throws NullPointerException if called before initializeFeed.
    return Math.max(buy.getOrdersCount(), sell.getOrdersCount());
  }

  /**
   * @return the prices "count" of the book with the highest end value
   * This value is to be used with ZERO as the reference for the whole graphic
   */
  public int getMaxL2PriceCount() {
    // The larger count sets a shared scale for drawing both books, with zero as the reference.
    return Math.max(buy.getPricesCount(), sell.getPricesCount());
  }

}
