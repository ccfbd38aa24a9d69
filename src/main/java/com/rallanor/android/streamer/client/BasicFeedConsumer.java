/*
 * Base for consumers bound to a single Feed: subclasses implement processContent, while the feed's
 * lifecycle callbacks set a cached State and forward it through an inner publisher to each
 * registered observer. The percent passed along is zero except for loading progress. The protected
 * feed field is shared with subclasses; checkFeed and keepAlive act on it only while the feed
 * still names this object as its consumer.
 */
package com.rallanor.android.streamer.client;

import com.rallanor.android.streamer.client.Feed.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class BasicFeedConsumer implements FeedConsumer {

    protected Feed feed;

    /**
     * Starts DISCONNECTED; a connected feed maps to LOADING and loading-complete to STREAMING, and
     * DISCONNECTING is never set here.
     */
    private State feedState = State.DISCONNECTED;

    /** Abstract method to handle a feed item */
    public abstract void processContent(FeedContent feedContent);

    /** Handles a batch of contents, adding the given flags to each item before processing it */
    public void processContentBatch(final List<FeedContent> contents, final int flags) {

        for(final FeedContent feedContent: contents) {
            // Bits are ORed in, so existing flags stay; e.g. 0x8 with FLAG_INITIAL_VALUE becomes
            // 0x80000008.
            if(flags != 0) {
                feedContent.flags |= flags;
            }

            processContent(feedContent);
        }
    }

    /**
     * Register and unregister are synchronized on the publisher, while notification walks a
     * snapshot without locking.
     */
    private final BaseFeedStatePublisher feedStatePublisher = new BaseFeedStatePublisher();

    public void registerFeedStateObserver(final FeedStateObserver observer) {
        feedStatePublisher.registerFeedObserver(observer);
    }

    public void unregisterFeedStateObserver(final FeedStateObserver observer) {
        feedStatePublisher.unregisterFeedObserver(observer);
    }

    /**
     * Returns if the feed was valid or not; a feed attached to another consumer is closed
     */
    protected boolean checkFeed() {
        if ((this.feed != null)) {
            // Identity check; a detached feed returns null here, so it is closed as well.
            if (this.feed.getSingleConsumer() == this) {
                return true;
            } else {
                closeFeed();
            }
        }
        return false;
    }

    public void closeFeed() {
        if (this.feed != null) {
            // Detaching before stop means the feed's handleDisconnect finds no consumer, so
            // closing does not trigger onFeedDisconnected here.
            this.feed.detachConsumer();
            this.feed.stop();
            this.feed = null;
        }
    }

    public void onFeedConnecting() {
        this.feedState = State.CONNECTING;
        this.feedStatePublisher.notifyFeedStateChanged(this, State.CONNECTING);
    }

    public void onFeedConnected() {
        // Connected is reported as LOADING; STREAMING follows only once onFeedLoadingComplete
        // runs.
        this.feedState = State.LOADING;
        this.feedStatePublisher.notifyFeedStateChanged(this, State.LOADING);
    }

    public void onFeedDisconnected() {
        this.feedState = State.DISCONNECTED;
        this.feedStatePublisher.notifyFeedStateChanged(this, State.DISCONNECTED);
    }

    public void onFeedLoadingComplete() {
        this.feedState = State.STREAMING;
        this.feedStatePublisher.notifyFeedStateChanged(this, State.STREAMING);
    }

    public void onFeedLoadingProgress(int percent) {
        this.feedState = State.LOADING;
        this.feedStatePublisher.notifyFeedStateChanged(this, State.LOADING, percent);
    }

    /**
     * Keep this feed alive
     */
    public void keepAlive() {
        if (checkFeed()) {
            feed.keepAlive();
        }
    }

    public State getFeedState() {
        return this.feedState;
    }

    private class BaseFeedStatePublisher {
        private final List<FeedStateObserver> feedStateObservers = new Vector<FeedStateObserver>();

        public synchronized void registerFeedObserver(final FeedStateObserver observer) {
            // Duplicates are ignored, so each observer gets one notification per change and one
            // unregister removes it.
            if (!feedStateObservers.contains(observer)) {
                feedStateObservers.add(observer);
            }
        }

        public synchronized void unregisterFeedObserver(final FeedStateObserver observer) {
            if (feedStateObservers.contains(observer)) {
                feedStateObservers.remove(observer);
            }
        }

        public void notifyFeedStateChanged(FeedConsumer consumer, Feed.State feedState, int percent) {
            // A copy is walked, so observers added or removed during notification skip no other.
            for (FeedStateObserver observer : new ArrayList<FeedStateObserver>(feedStateObservers)) {
                observer.onFeedStateChanged(consumer, feedState, percent);
            }
        }

        public void notifyFeedStateChanged(FeedConsumer consumer, Feed.State feedState) {
            for (FeedStateObserver observer : new ArrayList<FeedStateObserver>(feedStateObservers)) {
                observer.onFeedStateChanged(consumer, feedState, 0);
            }
        }
    }
}
