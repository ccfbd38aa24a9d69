/*
 * Serves avatar bitmaps from three levels: an in-memory Guava cache, avatar_<id> files kept by
 * LocalResourceCache, and a network download. getUserAvatar returns a bitmap at once only when the
 * file is less than a day old and decodes. Otherwise it returns null and starts a download, whose
 * result is written to file and memory and then passed to every listener registered for that id.
 * The inProgress map, guarded by the instance lock, merges concurrent requests for one id into a
 * single download.
 */
package com.rallanor.android.ihubmobile.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.rallanor.android.utils.LocalResourceCache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class iHubUserAvatarCache {

    /**
     * Keeps at most 100 bitmaps and drops any unread for 30 minutes. On a miss, load decodes the
     * cached file. A null result from load makes Guava's get throw, and getUserAvatar turns that
     * into a download.
     */
    private LoadingCache<Integer, Bitmap> bitmapLoadingCache = CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterAccess(30, TimeUnit.MINUTES)
        .build(
            new CacheLoader<Integer, Bitmap>() {
                @Override
                public Bitmap load(Integer userId) throws Exception {
                    byte[] imageBlob = LocalResourceCache.getInstance().loadDataResource(formatAvatarCacheFilename(userId));
                    
                    if (imageBlob == null || imageBlob.length == 0) {
                        return null;
                    }
                    return BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
                }
            }
        );

    /**
     * User id to the listeners waiting for its download; an entry exists only while a download is
     * running.
     */
    private final Map<Integer, Set<CacheListener>> inProgress = new HashMap<>();

    // lazily initialised singleton
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization makes that creation thread-safe.
         */
        public static final iHubUserAvatarCache INSTANCE =  new iHubUserAvatarCache();
    }
    
    public static iHubUserAvatarCache getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    private iHubUserAvatarCache() {
    }
    
    public interface CacheListener {
        void avatarReceived(int userId, Bitmap bitmap);
    }

    /**
     * A non-null return means the listener will not be called. A null return means the listener
     * gets avatarReceived later, possibly with a null bitmap.
     */
    public Bitmap getUserAvatar(int userId, CacheListener listener) {
        Bitmap result = null;

        // Check physical storage
        String formatAvatarCacheFilename = formatAvatarCacheFilename(userId);
        Date fileDate = LocalResourceCache.getInstance().getFileModificationDate(formatAvatarCacheFilename);
        // The cutoff is now minus 86,400,000 ms (24 hours); a missing file or one modified before
        // it triggers a download, even if a bitmap is still in memory.
        if (fileDate == null || fileDate.compareTo(new Date(new Date().getTime() - 24 * 60 * 60 * 1000)) < 0) {
            requestProfileIcon(userId, listener);
        } else {
            try {
                result = bitmapLoadingCache.get(userId);
                if ( result == null ) {
                    requestProfileIcon(userId, listener);
                }
            } catch (Exception e) { //any exception means re-request of the profile icon
                requestProfileIcon(userId, listener);
            }
        }
        return result;
    }

    /**
     * Shares the instance lock with notifyListeners, so a listener cannot be added to a set that
     * is being removed. A later request for the same id only joins the set, and the HashSet gives
     * one callback to a listener registered twice.
     */
    private synchronized void requestProfileIcon(final int userId, CacheListener listener) {
        Set<CacheListener> listeners = inProgress.get(userId);
        if (listeners == null) {
            listeners = new HashSet<CacheListener>();
            inProgress.put(userId, listeners);
            listeners.add(listener);
            new AsyncTask<Integer, Void, Bitmap>() {

                private int requestedUserId;
                
                @Override
                protected Bitmap doInBackground(Integer... userIds) {
                    // Runs on a worker thread; the id is kept in a field so onPostExecute, which
                    // AsyncTask runs on the main thread, can use it.
                    requestedUserId = userIds[0];
                    return getImageBitmap (String.format("https://avatars.example/uicon/%d-small.png", requestedUserId));
                }
                
                private Bitmap getImageBitmap(String url) {
                    Bitmap bm = null;
                    // Any IOException yields null, as does data BitmapFactory cannot decode.
                    try {
                        URL aURL = new URL(url);
                        URLConnection conn = aURL.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                    } catch (IOException e) {
                    }
                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap resultBitmap) {
                    // Failed downloads are neither written nor cached, but listeners are still
                    // told with null, and a later request tries again.
                    if (resultBitmap != null) {
                        String formatAvatarCacheFilename = formatAvatarCacheFilename(requestedUserId);
                        LocalResourceCache.getInstance().cacheBitmapToPNGFile(resultBitmap, formatAvatarCacheFilename);
                        bitmapLoadingCache.put(requestedUserId, resultBitmap);
                    }
                    notifyListeners(requestedUserId, resultBitmap);
                    super.onPostExecute(resultBitmap);
                }
            }.execute(userId);
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Listeners are called while the lock is held. Removing the entry afterwards lets the next
     * request for this id start a fresh download.
     */
    protected synchronized void notifyListeners(int userId, Bitmap resultBitmap) {

        Set<CacheListener> listeners = inProgress.get(userId);
        if ( listeners != null ) {
            for (CacheListener listener : listeners) {
                listener.avatarReceived(userId, resultBitmap);
            }
        }
        inProgress.remove(userId);
    }

    /**
     * The same name is used for the freshness check, the cache loader and the file write, so all
     * three refer to one file per user.
     */
    private String formatAvatarCacheFilename(int userId) {
        return String.format("avatar_%d", userId);
    }

}
