/*
 * Callbacks a Feed makes on its consumer: data items singly or batched with extra flags, and
 * connection and loading events.
 */
package com.rallanor.android.streamer.client;

import java.util.List;

public interface FeedConsumer {
	public void processContentBatch(final List<FeedContent> contentList, final int flags);
	public void processContent(final FeedContent content);

	void onFeedConnecting();

	void onFeedConnected();

	void onFeedDisconnected();

	void onFeedLoadingComplete();

	void onFeedLoadingProgress(int progress);
}
