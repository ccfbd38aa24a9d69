/*
 * Binds one named stream to one FeedConsumer and routes incoming items to it. start reports
 * CONNECTING and registers with the StreamerConnection singleton, keeping the returned id for
 * keepAlive; stop unregisters and reports disconnection. Single items with negative ids become
 * loading callbacks, and others are passed on with FLAG_INITIAL_VALUE while loading is set. Once
 * detachConsumer runs, add and the connect, disconnect and start callbacks reach no one.
 */
package com.rallanor.android.streamer.client;

import java.util.List;

public class Feed {

	/**
	 * General, unspecific error
	 */
	final static public int errorError=-1;
	final static public int errorLoadingComplete=-2;
	
	
	public String name;
	protected String data_block;
	protected int block_size;
	protected int feedId;
	/**
	 * Starts false, so isLoadingComplete is true until something sets it.
	 */
	protected boolean loading=false;
    protected long lastData;

	protected FeedConsumer singleConsumer;

	public void error(int errorCode) {
	}
	
	public Feed(String name, String data_block_val, int block_size_val, FeedConsumer consumer) {
		this.data_block = data_block_val;
		this.block_size = block_size_val;
		this.name = name;
		
		this.singleConsumer = consumer;
	}
	
	public boolean isLoadingComplete() {
		return !loading;
	}
	
	public void detachConsumer() {
		singleConsumer = null;
	}

	public synchronized void add(final FeedContent content) {
        if(singleConsumer != null) {
            // Negative ids are control messages: ID_LOAD_COMPLETE ends loading and ID_LOAD_PERCENT
            // carries its percent as text; other negative ids are dropped.
            if (content.id < 0) {
                if (content.id == FeedContent.ID_LOAD_COMPLETE) {
                    loading = false;
                    singleConsumer.onFeedLoadingComplete();
                } else if (content.id == FeedContent.ID_LOAD_PERCENT) {
                    singleConsumer.onFeedLoadingProgress(Integer.parseInt(content.contents));
                }
            } else {
                if (loading) {
                    content.flags |= FeedContent.FLAG_INITIAL_VALUE;
                }
                singleConsumer.processContent(content);
            }
        }
	}
	
	public synchronized void add(List<FeedContent> contentList) {
	    if(singleConsumer != null) {
            // The batch is not scanned for control ids; every item is passed on.
            singleConsumer.processContentBatch(contentList, loading ? FeedContent.FLAG_INITIAL_VALUE : 0);
        }
	}

	public void stop() {
		StreamerConnection.getInstance().unregisterInt(this);
		handleDisconnect();
	}

	public synchronized void handleDisconnect() {
		if(singleConsumer != null) {
            singleConsumer.onFeedDisconnected();
        }
	}

	public synchronized void handleConnect() {
		if(singleConsumer != null) {
            singleConsumer.onFeedConnected();
        }
	}

	public FeedConsumer getSingleConsumer() {
		return singleConsumer;
	}

	public synchronized void start() {
        if(singleConsumer != null) {
            singleConsumer.onFeedConnecting();
        }

		// The returned id is what keepAlive later sends.
		feedId = StreamerConnection.getInstance().register(this);
	}

	/**
	 * Keep this feed alive
	 */
	public void keepAlive() {
		StreamerConnection.getInstance().keepFeedAlive(feedId);
	}

    public enum State {
        DISCONNECTED,
        CONNECTING,
        LOADING,
        STREAMING,
        DISCONNECTING
    }
}
