/*
 * Maintains one side, buy or sell, of a level two order book from streamed feed items.
 * processFeedItem buffers up to four field items for the next order: time, code, size and price.
 * When the command item arrives, it adds, updates or deletes an order by number and then clears
 * the buffer. Every change to the individual-order list also goes through updatePrice, which keeps
 * a second sorted list of price levels. A level's size is the summed order size and its num is the
 * order count. Both lists put market orders (price near zero) first and then the best prices, and
 * entries can carry timed highlight states while canHighlight is set.
 */
package com.rallanor.android.streamer.client.model;

import com.rallanor.android.streamer.client.Feed;
import com.rallanor.android.streamer.client.FeedContent;
import com.rallanor.android.streamer.client.Settings;

import java.util.Vector;

/**
 * Level2Book
 */
public class Level2Book {

    public enum Level2BookType {SELL, BUY}

    /**
     * Book type
     */
    private final Level2BookType bookType;

    /**
     * Buffered field items for the pending command: index 0 is time, 1 is code, 2 is size and 3 is
     * price. The buffer is cleared after each command item.
     */
    private final FeedContent[] lines = new FeedContent[4];
    /**
     * Subtracted from item ids so that each side's five ids map onto buffer slots 0 to 3 and
     * command slot 4.
     */
    private final int feedOffset;
    /**
     * Aggregated price levels, reusing Order: size is the total size at the price and num is the
     * number of orders there.
     */
    private final Vector<Order> prices = new Vector<Order>(10);
    /**
     * Individual orders, each identified by its num.
     */
    private final Vector<Order> orders = new Vector<Order>(10);
    private boolean haveChanges;
    private final Feed feed;
    boolean canHighlight;
    /**
     * Time of the latest command item. Highlight expiry is measured from it: 2000 ms for insert
     * and delete, 1000 ms for size highlights.
     */
    private long curTime;

    public Level2Book(Level2BookType bookType, Feed feed) {
        this.bookType = bookType;
        this.feed = feed;

        this.canHighlight = false;
        // Buy items use feed ids 0 to 4 and sell items use ids 5 to 9; in each range the last id
        // is the command.
        this.feedOffset = bookType == Level2BookType.BUY ? 0 : 5;
    }

    /**
     * Order
     */
    public static final class Order {

        /**
         * These states drive highlighting. STATE_INSERT and STATE_DELETE last 2000 ms, and the
         * size states last 1000 ms.
         */
        public static final int STATE_DEFAULT = 0;

        public static final int STATE_DELETE = 1;

        public static final int STATE_INSERT = 2;

        public static final int STATE_HIGHLIGHT_SIZE_1 = 3;

        public static final int STATE_HIGHLIGHT_SIZE_2 = 4;

        public static final int STYLE_HIGHLIGHT_UP = 1;

        public static final int STYLE_HIGHLIGHT_NO_CHANGE = 2;

        public static final int STYLE_HIGHLIGHT_DOWN = 3;

        /**
         * Field constants are bits, so FIELD_SIZE | FIELD_CODE (3) highlights both fields.
         */
        public static final int FIELD_SIZE = 1;

        public static final int FIELD_CODE = 2;

        /**
         * For an entry in orders, num is the order number. For a level in prices, num is the count
         * of orders at that price and oldNum its previous count.
         */
        int num, oldNum, changes;

        int priceFlags;

        double price, size, oldSize;

        boolean visible;

        /**
         * A value of -1 means no style has been assigned yet.
         */
        int state, style = -1, highlightStyle = -1, highlightField = 0;
        long stateTime;

        long time;

        String code, oldCode;

        /**
         * Highlight the order unless it is being inserted or deleted
         *
         * @param style highlight style
         * @param field highlighted field
         * @param time current time
         */
        public void highlightSize(final int style, final int field, final long time) {
            // The field is recorded even when the state change below is skipped.
            this.highlightField = field;

            // Insert and delete states take priority and are left as they are. An order already in
            // SIZE_2 stays in SIZE_2, and any other state moves to SIZE_1; either way the
            // highlight is extended to 1000 ms after time.
            if (state != STATE_DELETE && state != STATE_INSERT) {
                if (state == STATE_HIGHLIGHT_SIZE_2) {
                    this.highlightStyle = style;
                    setState(STATE_HIGHLIGHT_SIZE_2, time + 1000);
                } else {
                    this.highlightStyle = style;
                    setState(STATE_HIGHLIGHT_SIZE_1, time + 1000);
                }
            }
        }

        /**
         * @param state new state
         * @param time time the state lasts until
         */
        public void setState(final int state, final long time) {
            this.state = state;
            this.stateTime = time;
        }

        public String getCode() {
            return code;
        }

        public double getSize() {
            return size;
        }

        public double getPrice() {
            return price;
        }

        public int getNum() {
            return num;
        }

    }

    /**
     * @param order order
     * @return index of the order's price in the price list
     */
    public synchronized int priceRankForOrder(final Order order) {
        // Does a linear search for a level whose price matches within PRICE_EPSILON, returning
        // prices.size() when none matches. For example, with levels [10.5, 10.0], an order at 10.0
        // gives 1 and one at 9.9 gives 2.
        int size = prices.size();
        int rank = 0;
        double underlyingPrice = order.price;
        Order testedOrder;
        double testedPrice = 0;

        while (true) {
            if (rank >= size) {
                break;
            }

            testedOrder = prices.get(rank);
            testedPrice = testedOrder.price;

            if (Math.abs(underlyingPrice - testedPrice) < Settings.PRICE_EPSILON) {
                break;
            }

            rank++;
        }

        return rank;
    }

    /**
     * @param order order
     * @return index
     */
    private synchronized int findMarketPosition(final Order order) {
        // Walks past leading market orders whose time is not later than the new order's, and stops
        // at the first priced order or the first later market order. Market orders therefore stay
        // in front, in time order.
        Order curOrder;
        int i = 0, count = orders.size();
        while (i < count) {
            curOrder = orders.get(i);
            if (curOrder.price > Settings.PRICE_EPSILON || order.time < curOrder.time) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * @param order order
     * @return index
     */
    private synchronized int findOrderPosition(final Order order) {
        Order curOrder;
        int i = 0, count = orders.size();

        // market orders
        if (order.price < Settings.PRICE_EPSILON) {
            return findMarketPosition(order);
        }

        while (i < count) {
            curOrder = orders.get(i);
            // insert before worse prices or before later orders at the same price
            if (curOrder.price > Settings.PRICE_EPSILON || curOrder.size == 0) {
                if ((bookType == Level2BookType.BUY && order.price > curOrder.price) ||
                        (bookType == Level2BookType.SELL && order.price < curOrder.price) ||
                        (Math.abs(order.price - curOrder.price) < Settings.PRICE_EPSILON && order.time < curOrder.time)
                ) {
                    break;
                }
            }
            i++;
        }
        return i;
    }

    /**
     * Add order to the order book
     *
     * @param num order id
     */
    private void addOrder(final int num) {
        final Order order = new Order();
        double price = 0;

        // Expects the time, code, size and price items to have been buffered before the 'A'
        // command. Missing price contents leave the price at 0, which makes it a market order.
        if (lines[3].contents != null) {
            price = FeedContent.parseDouble(lines[3].contents);
        }

        // The time arrives as numeric text and is truncated to a long.
        order.time = (long) FeedContent.parseDouble(lines[0].contents);
        order.code = lines[1].contents;
        order.size = FeedContent.parseDouble(lines[2].contents);
        order.priceFlags = lines[3].flags;
        order.price = price;

        order.num = num;

        // Orders added while the feed is still loading, or while highlighting is off, keep
        // STATE_DEFAULT.
        if (feed.isLoadingComplete() && canHighlight) {
            order.setState(Order.STATE_INSERT, curTime + 2000);
        }

        insertOrder(order);
    }

    /**
     * Insert order
     *
     * @param order order
     */
    private synchronized void insertOrder(final Order order) {
        // The order is placed first, and then its size is added to its price level with a count of
        // +1.
        int pos = findOrderPosition(order);

        orders.insertElementAt(order, pos);
        updatePrice(order.price, order.size, 1, order.time);
    }

    private synchronized void clearAllOrders() {
        orders.removeAllElements();
    }

    /**
     * Does a linear search by order number and returns -1 when no order has that number.
     */
    private synchronized int findOrder(final int num) {
        Order order;
        int i = 0;

        while (i < orders.size()) {
            order = orders.get(i);
            if (order.num == num) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private synchronized Order removeOrder(final int num) {
        int pos = findOrder(num);
        if (pos != -1 && pos < orders.size()) {
            return orders.remove(pos);
        }

        return null;
    }

    private synchronized void deleteOrderAndHighlight(final int num, boolean deleteAction) {
        int pos = findOrder(num);

        if (pos < 0 || pos >= orders.size()) {
            return;
        }

        Order order = orders.get(pos);

        // The delete state is set on the entry before it is removed from orders.
        if (canHighlight && deleteAction) {
            order.setState(Order.STATE_DELETE, curTime + 2000);
        }

        // Takes the order's size and one count off its price level. For example, a level of 300
        // from 3 orders becomes 200 from 2 when a 100 order is deleted; a level that reaches size
        // 0 or less is dropped.
        updatePrice(order.price, -order.size, -1, order.time);

        orders.remove(pos);
    }

    // =============================================================================================

    /**
     * Update order related data for order num
     *
     * @param num order id
     */
    private synchronized void updateOrder(final int num) {
        double oldSize, oldPrice;
        Order order;

        // An update for an unknown order number is ignored.
        int pos = findOrder(num);

        if (pos == -1) {
            return;
        }

        order = orders.get(pos);
        oldSize = order.size;

        // Each field is only changed when its item was buffered for this command; absent items
        // keep the current values.
        if (lines[0] != null) {
            order.time = (long) FeedContent.parseDouble(lines[0].contents);
        }

        if (lines[2] != null) {
            order.oldSize = order.size;
            order.size = FeedContent.parseDouble(lines[2].contents);
        }

        if (lines[3] != null) {
            // update price
            oldPrice = order.price;
            order.price = FeedContent.parseDouble(lines[3].contents);

            if (lines[0] != null) {
                order.time = (long) FeedContent.parseDouble(lines[0].contents);
            }

            // A price change can move the order, so it is taken out and re-inserted at the
            // position for its new price and time.
            removeOrder(order.num);

            pos = findOrderPosition(order);

            orders.insertElementAt(order, pos);

            // The old contribution is removed and the new one added. For example, an order of 100
            // at 10.0 changed to 80 at 10.1 gives level 10.0 −100 and −1 order, and level 10.1 +80
            // and +1 order.
            updatePrice(oldPrice, -oldSize, -1, order.time);
            updatePrice(order.price, order.size, 1, order.time);
            order.priceFlags = lines[3].flags;
        }
        // just update size change
        else {
            // Only the size delta goes to the level, and its count is unchanged. For example, 100
            // becoming 150 adds 50.
            updatePrice(order.price, order.size - oldSize, 0, order.time);
            if (canHighlight) {
                order.highlightSize(Order.STYLE_HIGHLIGHT_NO_CHANGE, Order.FIELD_SIZE, curTime);
            }
        }
    }

    /**
     * Get best price
     *
     * @return first non-market price having an order whose code does not start with '+'
     */
    public synchronized Order getBestPrice() {
        // Levels are sorted best first, so the first qualifying level is the best one. A level
        // qualifies only if it is priced and at least one order at that price has a null or empty
        // code, or a code not starting with '+'. Returns null when no level qualifies.
        Order order, innerOrder;

        for (int i = 0; i < prices.size(); i++) {
            order = prices.get(i);

            if (order == null) {
                break;
            }

            // ignore market prices
            if (order.price < Settings.PRICE_EPSILON) {
                continue;
            }

            boolean found = false;

            for (int j = 0; j < orders.size(); j++) {
                innerOrder = orders.get(j);

                if (innerOrder == null) {
                    break;
                }

                // ignore market orders and orders at other prices
                if (innerOrder.price < Settings.PRICE_EPSILON || Math.abs(innerOrder.price - order.price) > Settings.PRICE_EPSILON) {
                    continue;
                }

                if (innerOrder.code == null || innerOrder.code.length() <= 0 || innerOrder.code.charAt(0) != '+') {
                    found = true;
                }
            }

            // return the best price
            if (found) {
                return order;
            }
        }
        return null;
    }

    /**
     * Update price
     *
     * @param price price level
     * @param size size delta
     * @param numUpdate order count delta
     * @param time order time
     * @return index of the price level or -1
     */
    private int updatePrice(final double price, final double size, final int numUpdate, final long time) {
        // Every caller in this class is synchronized, so this runs under the book's lock. A
        // matching level is adjusted in place and its index returned; otherwise a new level is
        // inserted where the sort order stops the scan.
        Order order;
        int pos = 0, i = 0, count = prices.size();

        while (i < count) {
            order = prices.get(i);

            // update price
            if (Math.abs(price - order.price) < Settings.PRICE_EPSILON) {
                // Highlighting depends only on the sign of the size delta and the order count
                // delta, and only after loading has completed.
                if (feed.isLoadingComplete()) {
                    order.oldSize = order.size;
                    order.oldNum = order.num;

                    if (canHighlight) {
                        // size increased
                        if (size > 0) {
                            // changed order totals, highlight code as well
                            if (numUpdate > 0) {
                                order.highlightSize(Order.STYLE_HIGHLIGHT_UP, Order.FIELD_SIZE | Order.FIELD_CODE, curTime);
                            } else {
                                order.highlightSize(Order.STYLE_HIGHLIGHT_UP, Order.FIELD_SIZE, curTime);
                            }
                        }
                        // size decreased
                        else if (size < 0) {
                            // changed order totals, highlight code as well
                            if (numUpdate < 0) {
                                order.highlightSize(Order.STYLE_HIGHLIGHT_DOWN, Order.FIELD_SIZE | Order.FIELD_CODE, curTime);
                            } else {
                                order.highlightSize(Order.STYLE_HIGHLIGHT_DOWN, Order.FIELD_SIZE, curTime);
                            }
                        }
                    }
                }

                // The level keeps the latest order time it has seen.
                order.size += size;
                order.num += numUpdate;

                if (time > order.time) {
                    order.time = time;
                }

                // A level whose size drops to zero or below is removed, although its old index is
                // still returned.
                if (order.size <= 0) {
                    prices.remove(i);
                }

                return i;
            } else if (price < Settings.PRICE_EPSILON
                    || (price > order.price
                    ? bookType == Level2BookType.BUY
                    ? order.price > Settings.PRICE_EPSILON
                    : false
                    : bookType != Level2BookType.BUY)
                    ) {
                // The scan stops where the new price belongs: at once for a market price, before a
                // lower priced bid on the buy side, or before a higher ask on the sell side. Buy
                // example: levels [0, 10.5, 10.0] and price 10.2 stop at index 2.
                break;
            }
            i++;
        }

        // A removal or size decrease for a price with no level creates nothing and returns -1.
        if (numUpdate < 0) {
            return -1;
        } else if (size < 0) {
            return -1;
        }

        if (i >= 0) {
            pos = i;
        }

        // The new level starts with this delta as its size and count.
        order = new Order();
        order.price = price;
        order.size = size;
        order.num = numUpdate;
        order.time = time;

        prices.insertElementAt(order, pos);

        if (feed.isLoadingComplete() && canHighlight) {
            order.setState(Order.STATE_INSERT, curTime + 2000);
        }

        return pos;
    }

    /**
     * Process feed item
     *
     * @param item feed item
     */
    public void processFeedItem(final FeedContent item) {
        // Item ids are expected to lie between feedOffset and feedOffset+4. Ids 0 to 3 of that
        // range are buffered, and id 4 is the command.
        int line = item.id - feedOffset;
        if (line == 4) {
            curTime = System.currentTimeMillis();

            if (item.contents != null) {
                // The command text is an action letter followed by the order number, for example
                // "A17" to add order 17 or "D42" to delete order 42. An unknown letter does
                // nothing.
                final int num = FeedContent.parseInt(item.contents.substring(1));
                switch (item.contents.charAt(0)) {

                    case 'U':
                        updateOrder(num);
                        break;

                    case 'D':
                        deleteOrderAndHighlight(num, true);
                        break;

                    case 'A':
                        addOrder(num);
                        break;
                }
            }

            // The buffer is cleared even when the command had no contents, so field items never
            // carry over to the next command.
            for (line = 0; line < 4; line++) {
                lines[line] = null;
            }
            haveChanges = true;

            return;
        }

        lines[line] = item;
    }

    /**
     * Valid indexes run from 0 to getOrdersCount()-1; Vector.get throws outside that range.
     */
    public synchronized Order getOrder(int idx) {
        return orders.get(idx);
    }

    public synchronized Order getPrice(int idx) {
        return prices.get(idx);
    }

    public int getOrdersCount() {
        return orders.size();
    }

    public int getPricesCount() {
        return prices.size();
    }

}
