package com.rallanor.android.streamer.client;

/*
 * Feed State Interface 
 * 
 */
public interface FeedStateObserver {

  /**
   * Callback Function to tell children observers of Feed State Updates Being Called.
   * @param feedConsumer The consumer whose feed changed state.
   * @param feedState The current State of the Feed which triggered the Callback
   * @param feedStatusMessage Integer Code associated with the Changed Feed State.
   */
    public void onFeedStateChanged(FeedConsumer feedConsumer, Feed.State feedState, int feedStatusMessage);
}
