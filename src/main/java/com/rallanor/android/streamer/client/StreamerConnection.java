/*
 * Keeps a single socket to the streaming server and carries many registered feeds over it. Each
 * feed is wrapped in a Client that moves from START to LOGIN to LOGOUT. A background thread
 * started by check runs run(), which connects while clients exist and then loops: read bytes,
 * split them into newline-ended lines, and dispatch each line on its first character. Data lines
 * go to the client chosen by the last '$' line; each client buffers FeedContent items and hands
 * them to its Feed in batches. setSessionParameters must supply host, sid, key and user name
 * before check will start a thread, and most shared state is guarded by the instance lock.
 */
package com.rallanor.android.streamer.client;

import android.util.Log;

import com.rallanor.android.streamer.client.model.AdditionalKeyStoresSSLSocketFactory;

import info.guardianproject.netcipher.client.TlsOnlySocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * Connection to the streaming service. There can only be one.
 */
public final class StreamerConnection implements Runnable {

    /**
     * Tag for every Log call here, and the tag whose level debug() checks before logging.
     */
    private static final String LOGGING_TAG = "rallanor-streamer";

    static final boolean verbose = false;
    static final boolean debug = false;

    /**
     * Values for connection_method; streamConnect opens a plain socket to port 80 for 0 and a TLS
     * socket on URL_PORT for anything else.
     */
    static final int PLAIN_TEXT_SOCKET_CONNECTION = 0;
    static final int TLS_SNI_SOCKET_CONNECTION = 1;

    /**
     * registerInt refuses a new feed once clients.size() reaches exactly this count.
     */
    static final int MAX_CLIENTS = 90;

    /**
     * Size of inputBuffer and the most bytes one read() takes from the socket.
     */
    static final int BUFFER_SIZE = 1024;
    /**
     * START means no login has been sent; processClients sends one once connected. LOGIN means the
     * login request has been written. LOGOUT marks a feed dropped by unregister; it is removed on
     * the next processClients or cleanupDisconnectedClients pass.
     */
    static final int STATE_START = 0;
    static final int STATE_LOGIN = 1;
    static final int STATE_LOGOUT = 2;
    /**
     * Sentinels for connection_method and confirmed_method respectively.
     */
    static final int NOT_YET_CONNECTED = -1;
    static final int UNCONFIRMED_CONN = -1;
    static final int MAX_RETRIES = 5;
    static final int URL_PORT = 443;
    /**
     * Appended to the login query string in clientLogin.
     */
    static final int VERSION = 906;
    static final String legalNotice = "------------------LEGAL NOTICE------------------"
            + "This software is confidential and righted. Title to software and all associated intellectual property "
            + "rights is retained by vendor.example and/or its licensors.  Except as specifically authorized by vendor.example "
            + "in writing, you may not make copies of this software. You may not modify, decompile,"
            + "or reverse engineer this software. ";

    /**
     * In milliseconds; used both as the connect timeout and the read timeout of the
     * keystore-backed fallback socket.
     */
    static final int CONNECTION_TIMEOUT = 5 * 1000;

    /**
     * Created eagerly, so the constructor, including the keystore load, runs when the class is
     * initialised.
     */
    private static final StreamerConnection ourInstance = new StreamerConnection();

    public static StreamerConnection getInstance() {
        return ourInstance;
    }

    /**
     * Per-feed record on the shared connection: the request tag, login state, logout deadline and
     * a queue of items not yet handed to the feed.
     */
    public static final class Client {
        private Feed feed;
        private String tag;
        private int state = STATE_START;
        int id = 0;
        int load_percent = 0;
        List<FeedContent> feedItems = new ArrayList<FeedContent>();
        /**
         * Wall-clock deadline in milliseconds; a LOGIN client past it is logged out by
         * processClients or cleanupDisconnectedClients, and keepFeedAlive pushes it forward.
         */
        private long autoDisconnectTime;

        public Client(int id,
                      Feed feed,
                      int state) {
            this.state = state;
            this.feed = feed;
            this.id = id;
            // For example, created at 10000 ms with a timeout of 60000, the client becomes
            // eligible for logout after 70000 ms.
            this.autoDisconnectTime = System.currentTimeMillis() + Settings.STREAMER_AUTO_DISCONNECT_TIMEOUT;
        }

        public String toString() {
            return "StreamerConnection (" + feed.name + ", id = " + id + ", tag = " + tag + ")";
        }

        /**
         * Synchronized on the Client, so the reader thread's adds cannot interleave with a flush
         * from another caller.
         */
        public synchronized void add(FeedContent s) {
            feedItems.add(s);
        }

        /**
         * Passes the whole pending batch to the feed and empties the queue so items are never
         * delivered twice.
         */
        public synchronized void flush() {
            feed.add(feedItems);
            feedItems.clear();
        }

        /**
         * This string is sent as the DATA header of the login request.
         */
        public String getData() {
            return FeedRequest.sessionInfoPrefixedRequest(feed.data_block);
        }

        /**
         * Called from clientLogout so a removed client keeps no reference to its feed; the null
         * checks on client.feed elsewhere depend on this.
         */
        public void destroyFeed() {
            feed = null;
        }

        /**
         * Flushing first keeps the control item after the data lines that preceded it.
         */
        public synchronized void flushAndAddControlItem(FeedContent items) {
            flush();
            feed.add(items);
        }
    }

    /**
     * Built from keyStore the first time a handshake fails in streamConnect, then reused for later
     * fallbacks.
     */
    private SSLSocketFactory certsSSLSocketFactory;

    /**
     * Loaded in the constructor from a bundled resource; it backs the fallback socket factory.
     */
    private KeyStore keyStore;

    /**
     * Source of client ids, incremented for each registration; cleanup sets it back to 1.
     */
    private int next_id = 0;
    /**
     * The thread running run(); check starts no new one while this is alive.
     */
    private Thread thread = null;

    private final Vector<Client> clients;
    private final List<Monitor> activeMonitors;
    /**
     * Client named by the most recent '$' line; '{', 'p', 'i' and '+' lines act on it, and data
     * arriving while it is null is dropped.
     */
    private Client currentClient;
    /**
     * Set from connection_method when an "ST" line arrives; connect then reuses that method.
     */
    private int confirmed_method = UNCONFIRMED_CONN;
    private int connection_method = NOT_YET_CONNECTED;
    private Socket sock;
    private URL stream_url;
    private URLConnection stream_uc;
    private OutputStream output;
    private InputStream input;
    /**
     * stream_tag holds the payload of the '=' line; ipc_tag is a timestamp made on each connect
     * and prefixes every client tag.
     */
    private String stream_tag;
    private String ipc_tag;
    private String host;

    private String userName;
    private String sid;
    private String pageKey;

    /**
     * Set by the '=' or "ST" lines from the server, not by opening the socket, so processClients
     * sends nothing until the server has answered.
     */
    private boolean connected = false;
    /**
     * Tells connect whether a success is the first connection or a reconnection that the clients
     * must be told about.
     */
    private boolean connectedOnce = false;

    /**
     * Number of valid bytes in inputBuffer from the last read, or -1 after end of stream.
     */
    private int bytes_read;
    private final byte[] inputBuffer;

    /**
     * Holds the line being assembled; linePos is its length, and token_pos is the parse cursor
     * used by getToken and getTokenAsInteger.
     */
    private final char[] line_buffer;
    private int linePos = 0;
    private int token_pos = 0;

    /**
     * Counts connect attempts since the last "ST" confirmation; resetError and a confirmation set
     * it back to 0.
     */
    private int numRetries = 0;
    private boolean exitRunLoop = false;
    /**
     * Once true, check refuses to start a thread until resetError or resume clears it.
     */
    private boolean haltedWithConnectionError = false;
    private boolean autoDisconnectClientsOnLoad = false;

    private StatusDelegate statusDelegate = null;

    /**
     * State for substituting "{name}" references inside a line with entries from Strings.
     */
    private boolean inLocalString;
    private final char[] localStringBuffer;
    private int localStringPos;
    /**
     * Suffix for thread names, incremented for each thread started.
     */
    private static int threadID = 1;
    private long connectedSince;

    /**
     * Entry point that makes sure a reader thread is running. Being static synchronized, it locks
     * the class, not the instance.
     */
    public static synchronized void check(boolean force) {
        // If a thread is already running, there's nothing to do.
        if (StreamerConnection.getInstance().thread != null && StreamerConnection.getInstance().thread.isAlive()) {
            return;
        }
        // Don't restart after a connection error until it has been reset.
        if (StreamerConnection.getInstance().haltedWithConnectionError) {
            return;
        }

        // Force the disconnection and start a new thread.
        StreamerConnection.getInstance().disconnectAndStartNewThread();
    }

    // ensure thread is created and session information has been received
    private void disconnectAndStartNewThread() {
        // Dropping any old connection first also returns LOGIN clients to START, so the new thread
        // logs them in again.
        disconnect();

        // Force newly created connection
        exitRunLoop = false;

        // Without all four session values no thread is started, and check does nothing until
        // setSessionParameters supplies them.
        if (canConnect()) {
            thread = new Thread(StreamerConnection.getInstance(), "IPC Master (" + threadID + ")");
            threadID++;
            // Runs the network thread just above minimum priority.
            thread.setPriority(Thread.MIN_PRIORITY + 1); // Just above the minimum.
            thread.start();
        }
    }

    private boolean canConnect() {
        return (pageKey != null && sid != null && userName != null && host != null);
    }

    /**
     * Reads until end of stream, a read error, or exitRunLoop. Before the server's '=' line,
     * processClients returns at once; after it, each pass sends logins and handles logouts between
     * reads.
     */
    void runConnected() {
        // Process the clients, waiting for data to process.
        processClients();

        // read() blocks for at least one byte or returns -1, so the loop turns once per chunk
        // received.
        for (int rc = read(); rc >= 0 && !exitRunLoop; rc = read()) {
            if (rc > 0) {
                processInputBuffer();
            }

            processClients();
        }

        // Stops the feeds if the connection is still up when the loop ends.
        disconnectClients();
    }

    /**
     * Thread body: while clients exist it connects and serves; when runConnected returns it tries
     * to connect again unless exitRunLoop was set. With no clients it polls every 200 ms, and once
     * 5 s have passed since the thread started it calls cleanup and exits.
     */
    public void run() {
        exitRunLoop = false;

        try {
            long startTime = System.currentTimeMillis();

            // At this point the connection is down, so these logouts send no request.
            cleanupDisconnectedClients();

            while (!exitRunLoop) {
                if (clients.size() > 0) {
                    // Connect up the streamer.
                    if (connect()) {
                        connectClients();
                        runConnected();
                    } else {
                        // Inform all the feeds that they can't connect.
                        stopClients();
                        resetClients();
                        exitRunLoop = true;
                    }
                } else {
                    // Do some cleanup just in case.
                    long endTime = (startTime + 5 * 1000);
                    try {
                        if (endTime < System.currentTimeMillis()) {
                            cleanup();
                            break;
                        } else {
                            Runtime.getRuntime().gc();
                            Thread.sleep(200);
                        }
                    } catch (Exception e) {
                        Log.e(LOGGING_TAG, "thread interrupted", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "run exception", e);
        }
    }

    /**
     * Collects expired LOGIN clients and all LOGOUT clients first, then logs them out, because
     * clientLogout removes entries from the Vector and would shift indices inside the loop.
     */
    private synchronized void cleanupDisconnectedClients() {
        List<Client> clientsToDisconnect = null;
        long timeInMillis = System.currentTimeMillis();

        // Have a look through all the clients and see if any are in a logout state.
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.get(i);

            switch (client.state) {
                case STATE_START:
                    // Don't do anything with unconnected clients, they'll get connected.

                    break;

                case STATE_LOGIN:
                    if (client.autoDisconnectTime < timeInMillis) {
                        if (clientsToDisconnect == null) {
                            clientsToDisconnect = new ArrayList<Client>();
                        }

                        clientsToDisconnect.add(client);
                    }

                    break;

                case STATE_LOGOUT:
                    if (clientsToDisconnect == null) {
                        clientsToDisconnect = new ArrayList<Client>();
                    }

                    clientsToDisconnect.add(client);

                    break;
            }
        }

        if (clientsToDisconnect != null) {
            for (Client clientToDisconnect : clientsToDisconnect) {
                clientLogout(clientToDisconnect);
            }
        }
    }

    /**
     * Only a client in LOGIN state is found by id, so the deadline of a client still in START is
     * left unchanged.
     */
    public void keepFeedAlive(int id) {
        Client client = getClient(id);

        if (client != null) {
            client.autoDisconnectTime = System.currentTimeMillis() + Settings.STREAMER_AUTO_DISCONNECT_TIMEOUT;
        }
    }

    /**
     * Returns the new client's id, or -1 when MAX_CLIENTS are registered. The client starts in
     * START and is logged in by processClients once the connection is up.
     */
    synchronized int registerInt(Feed feed) {
        if (clients.size() == MAX_CLIENTS) {
            Log.e(LOGGING_TAG, "[register]: Too many clients");
            return -1;
        }

        Client client = new Client(next_id++, feed, STATE_START);

        debug("[register]: Registered " + client);

        clients.addElement(client);

        return client.id;
    }

    /**
     * check runs first so a reader thread exists for the new feed, provided the session is set and
     * no error halt is active.
     */
    synchronized int register(Feed feed) {
        check(false);
        return registerInt(feed);
    }

    /**
     * Only marks the first client with this feed as LOGOUT; the logout request is sent later by
     * processClients. Clearing currentClient stops further data from reaching it.
     */
    synchronized void unregisterInt(Feed feed) {
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);

            if (client.feed == feed) {
                if (currentClient == client) {
                    currentClient = null;
                }
                client.state = STATE_LOGOUT;
                return;
            }
        }
    }

    static synchronized void unregister(Feed feed) {
        StreamerConnection.getInstance().unregisterInt(feed);
    }

    /**
     * Closing the socket makes the reader thread's blocking read fail or return -1, which ends
     * runConnected. After an error halt only the socket is closed.
     */
    public synchronized void timed_out(int feedId) {
        Log.w(LOGGING_TAG, "[timed_out]: Timed out!");

        try {
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            Log.e(LOGGING_TAG, "[timed_out]: ", e);
        }

        if (!haltedWithConnectionError) {
            disconnect();
            if (thread != null) {
                exitRunLoop = true;
            }
        }
    }

    /**
     * The tag is ipc_tag plus the id, e.g. "12345,3"; '$' lines match it through
     * getClient(String). Setting LOGIN afterwards stops processClients from sending the login
     * again.
     */
    synchronized void clientLogin(Client client) {
        client.tag = ipc_tag + "," + client.id;

        write("GET /login.php3?" + client.tag +
                "&" + VERSION + " HTTP/1.1\r\n" +
                "User-Agent: Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)\r\n" +
                "Host: " + host + "\r\n" +
                "Cache-Control: no-cache\r\n" +
                "\r\n" +
                "DATA: " + client.getData() + "\r\n");

        client.state = STATE_LOGIN;
    }

    /**
     * Removes the client and lets its feed react before the feed reference is dropped. The logout
     * request goes out only while connected.
     */
    synchronized void clientLogout(Client client) {
        if (currentClient == client) {
            currentClient = null;
        }

        clients.removeElement(client);

        // Let the client's feed handle the disconnect.
        if (client.feed != null) {
            client.feed.handleDisconnect();

            // Ensure the client doesn't have hold of any feeds.
            client.destroyFeed();
        }

        // It's possible to end up here directly because the connection has gone
        if (!connected) return;

        write("GET /logout.php3?" + client.tag +
                " HTTP/1.1\r\n" +
                "User-Agent: Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)\r\n" +
                "Host: " + host + "\r\n" +
                "Cache-Control: no-cache\r\n" +
                "\r\n");
    }

    /**
     * Returns whether the connection is still up. Sends logins for START clients, logs out LOGOUT
     * and expired LOGIN clients after the scan, and disconnects once the last client is gone.
     */
    synchronized boolean processClients() {
        // Quick check for the connection.
        if (!connected) return false;

        List<Client> clientsToDisconnect = null;
        long timeInMillis = System.currentTimeMillis();

        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);

            switch (client.state) {

                case STATE_START:
                    clientLogin(client);

                    break;

                case STATE_LOGOUT:
                    if (clientsToDisconnect == null) {
                        clientsToDisconnect = new ArrayList<Client>(2);
                    }
                    clientsToDisconnect.add(client);

                    break;

                case STATE_LOGIN:
                    // Don't do anything. Let them get the symbols
                    // and then when this has timed out do something with it.
                    if (client.autoDisconnectTime < timeInMillis) {
                        if (clientsToDisconnect == null) {
                            clientsToDisconnect = new ArrayList<Client>(2);
                        }

                        clientsToDisconnect.add(client);
                    }

                    break;
            }
        }

        // Check to see if there's any disconnections we need to take care of.
        if (clientsToDisconnect != null) {
            for (Client clientToDisconnect : clientsToDisconnect) {
                clientLogout(clientToDisconnect);
            }
        }

        /*
        Ensure that when the last client is removed that the streamer connection
        is disconnected from the streamer server.
        */
        if (clients.size() == 0) {
            // Closing the socket ends the read loop, and run then falls into its idle branch.
            disconnect();
        }

        if (!connected) return false;
        return true;
    }

    /**
     * Stopping is skipped when not connected; stopClients itself checks nothing.
     */
    public synchronized void disconnectClients() {
        if (!connected) return;
        stopClients();
    }

    /**
     * Not synchronized; the null check skips clients whose feed has already been detached.
     */
    public void stopClients() {
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);
            if (client.feed != null) {
                client.feed.stop();
            }
        }
    }

    /**
     * Called right after connect(). There connected is still false, because streamConnect's
     * disconnect cleared it, so every registered feed gets handleConnect.
     */
    synchronized void connectClients() {
        if (connected) return;

        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);
            client.feed.handleConnect();
        }
    }

    /**
     * Full reset: closes the socket, drops all clients without notifying their feeds, restarts ids
     * at 1 and tells the run loop to exit.
     */
    synchronized void cleanup() {
        try {
            if (sock != null) {
                sock.close();
                sock = null;
            }

            if (stream_uc != null) {
                if (input != null) {
                    input.close();
                    input = null;
                }

                output = null;
                stream_uc = null;
            }

            next_id = 1;
            connected = false;
            clients.removeAllElements();
            currentClient = null;
            bytes_read = 0;
            stream_url = null;
            exitRunLoop = true;
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "[cleanup]: ", e);
        }
    }

    /**
     * Writes only when the platform log level for LOGGING_TAG allows DEBUG.
     */
    public static void debug(String text) {
        if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
            Log.d(LOGGING_TAG, text);
        }
    }

    /**
     * Disconnects all the active feeds and closes the connection to the streamer server.
     */
    public void disconnect() {
        // Not synchronized, so it can be called from the reader thread or a caller thread; socket
        // and stream fields are cleared only while connected, but clients are reset either way.
        if (this.connected) {
            disconnectClients();

            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (Exception e) {
                Log.e(LOGGING_TAG, "[disconnect]: ", e);
            }
            this.connected = false;
            sock = null;
            input = null;
            output = null;
            stream_uc = null;
            stream_url = null;
        }

        // Ensures feeds are in either a temp disconnect state or logout state.
        resetClients();
    }

    /**
     * LOGIN clients go back to START so they are logged in again after a reconnect; LOGOUT clients
     * keep their state so they are still removed.
     */
    public void resetClients() {
        // Ensures all login clients are returned back to the start.
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);

            if (client.state != STATE_LOGOUT) {
                client.state = STATE_START;
            }
        }
    }

    /**
     * Matches only LOGIN clients, so a '$' line naming an unknown or logged-out tag leaves
     * currentClient null and the following data is dropped.
     */
    private synchronized Client getClient(String tag) {
        // Find the logged in client with this tag.
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);

            if (client.state == STATE_LOGIN) {
                if (client.tag.equals(tag)) {
                    return client;
                }
            }
        }

        return null;
    }

    private synchronized Client getClient(int id) {
        // Find the logged in client with this id.
        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.elementAt(i);

            if (client.state == STATE_LOGIN) {
                if (client.id == id) {
                    return client;
                }
            }
        }

        return null;
    }

    /**
     * Returns the text from token_pos up to the next '~' or line end and moves the cursor past the
     * delimiter. An empty field or the end of the line gives null.
     */
    private String getToken() {
        int start = token_pos;
        if (start == linePos) return null;

        int i = start;
        while (i < linePos) {
            if (line_buffer[i++] == '~') {
                int len = i - start - 1;
                token_pos = i;
                return len != 0 ? new String(line_buffer, start, len) : null;
            }
        }

        int len = i - start;
        token_pos = i;

        return len != 0 ? new String(line_buffer, start, len) : null;
    }

    /**
     * Parses the field at token_pos as an integer and moves past its '~'; at the end of the line
     * it returns 0. For "{12~abc~3" starting at 1, this reads 12 and leaves the cursor at 4.
     */
    private int getTokenAsInteger() {
        if (token_pos == linePos) return 0;
        int token_start = token_pos;
        for (;;) {
            if (token_pos >= linePos) {
                return FeedContent.parseInt(line_buffer, token_start, token_pos - token_start);
            }
            char c = line_buffer[token_pos++];
            if (c == '~') {
                return FeedContent.parseInt(line_buffer, token_start, token_pos - token_start - 1);
            }
        }
    }

    /**
     * Data line layout after the opcode: id~contents~flags. For "{12~abc~3" the result has id 12,
     * contents "abc" and flags 3.
     */
    private void handleData() {
        FeedContent f = new FeedContent();
        token_pos = 1;  // Skip opcode
        f.id = getTokenAsInteger();
        f.contents = getToken();
        f.flags = getTokenAsInteger();

        if (currentClient != null) {
            currentClient.add(f);
        }
    }

    /**
     * Dispatches a complete line on its first character; the rest of the line is the payload.
     * Called under the instance lock from processInputBuffer.
     */
    private synchronized void handleLine() {
        String token;

        switch (line_buffer[0]) {

            // Pending items of the previous client are flushed before switching, so items never
            // reach the wrong feed.
            case '$':
                if (currentClient != null) {
                    currentClient.flush();
                }

                currentClient = getClient(new String(line_buffer, 1, linePos - 1));
                break;

            // The server's greeting: from here on processClients starts sending logins.
            case '=':
                stream_tag = new String(line_buffer, 1, linePos - 1);
                connected = true;
                break;

            case 'I':
                break;

            case '{':
                if (currentClient != null) {
                    handleData();

                    // Hands items over in batches of 101 during long bursts, so the queue does not
                    // grow without bound before the end-of-buffer flush.
                    if (currentClient.feedItems.size() > 100) {
                        currentClient.flush();
                    }
                }

                break;

            case '#':
                break;

            case 'p':
                if (currentClient != null && currentClient.feed != null) {
                    currentClient.flushAndAddControlItem(new FeedContent(FeedContent.ID_LOAD_PERCENT, new String(line_buffer, 1, linePos - 1), 0));
                }
                break;

            case 'i':
                if (currentClient != null && currentClient.feed != null) {
                    currentClient.flushAndAddControlItem(new FeedContent(FeedContent.ID_LOAD_COMPLETE));

                    if (autoDisconnectClientsOnLoad) {
                        currentClient.feed.stop();
                    }
                }
                break;

            // The payload's text before the first ':' is the error code, e.g. "+6:msg" gives 6.
            // Code 5 is ignored; any other reports to the feed, disconnects, notifies the delegate
            // and ends the run loop, and 6 also clears the session. A parse failure is only
            // logged.
            case '+':
                if (currentClient == null || currentClient.feed == null) {
                    break;
                }

                token = "";

                try {
                    token = new StringTokenizer(new String(line_buffer, 1, linePos - 1), ":").nextToken();

                    int errorCode = Integer.parseInt(token);

                    switch (errorCode) {

                        case 5:
                            // Not treated as an error.
                            break;

                        default:
                            currentClient.feed.error(errorCode);

                            // It's assumed the disconnect will be processed in the run loop.
                            disconnect();

                            // For invalid session error, invalidate it in the login settings so
                            // if the user gets logged back in they'll get valid session information.
                            if (errorCode == 6) {
                                invalidateSession();
                            }

                            // If there's a status delegate set, notify it.
                            if (statusDelegate != null) {
                                statusDelegate.onCriticalStreamerError(errorCode, null);
                            }

                            exitRunLoop = true;

                            break;
                    }
                } catch (Exception e) {
                    Log.e(LOGGING_TAG, "[handle_line]: Exception c0 = " + line_buffer[0] + ", token = " + token, e);
                }

                break;

            case 'C':
                break;

            // "ST" confirms the current connection method and clears the retry count, so the next
            // connect does not hit the retry limit.
            case 'S':
                if (line_buffer[1] == 'T') {
                    connected = true;

                    confirmed_method = connection_method;
                    numRetries = 0;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Clearing these makes canConnect and isSessionValid false, so check starts no thread until
     * new session parameters are set.
     */
    public void invalidateSession() {
        userName = null;
        sid = null;
        pageKey = null;
    }

    /**
     * Turns bytes into lines across reads: a partial line stays in line_buffer until a '\n'
     * arrives. A '{' after the first character starts a name collected until '}' and replaced by
     * its Strings entry, found by index if it starts with a digit, else by name; a '{' at position
     * 0 is the data opcode.
     */
    public void processInputBuffer() {
        for (int i = 0; i < bytes_read; i++) {
            byte c = inputBuffer[i];

            if (c == '\n') {
                handleLine();
                linePos = 0;
                inLocalString = false;
                localStringPos = 0;
            } else if (inLocalString) {
                if (c == '}') {
                    String s = new String(localStringBuffer, 0, localStringPos);
                    String t;

                    // Local strings are looked up by index or by name.
                    if (Character.isDigit(localStringBuffer[0])) {
                        t = Strings.get(Integer.parseInt(s));
                    } else {
                        t = Strings.get(s);
                    }

                    if (t != null) {
                        // The substituted text is copied in without the 1023 check used for plain
                        // characters, which the 100K buffer is sized to absorb.
                        t.getChars(0, t.length(), line_buffer, linePos);
                        linePos += t.length();
                    }

                    inLocalString = false;
                    localStringPos = 0;
                } else if (localStringPos < 128) {
                    // Names longer than 128 characters are cut off at 128.
                    localStringBuffer[localStringPos++] = (char) c;
                }
            } else if (c == '{' && linePos > 0) {
                inLocalString = true;
            } else if (linePos < 1023) {
                line_buffer[linePos++] = (char) c;
            }
        }

        // Delivers whatever this chunk produced without waiting for the next '$' line.
        if (currentClient != null) {
            currentClient.flush();
        }
    }

    /**
     * Any failure, including a null output stream, is logged and drops the connection.
     */
    void write(String s) {
        try {
            output.write(s.getBytes(), 0, s.length());
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "[write]: ", e);
            disconnect();
        }
    }

    /**
     * Blocks on the socket and returns the byte count, or -1 when there is no stream, at end of
     * stream, or on an exception; bytes_read keeps the same value for processInputBuffer.
     */
    int read() {
        if (input == null) {
            Log.w(LOGGING_TAG, "[read]: No stream");
            return -1;
        }

        if (inputBuffer == null) {
            Log.w(LOGGING_TAG, "[read]: No input buffer");
            return -1;
        }

        bytes_read = 0;

        try {
            if ((bytes_read = input.read(inputBuffer, 0, BUFFER_SIZE)) < 0) {
                Log.w(LOGGING_TAG, "[read]: a: Returned " + bytes_read + " " + new String(inputBuffer));
            }

            return bytes_read ;
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "[read] a: exception ", e);
        }

        return -1;
    }

    /**
     * Makes a fresh ipc_tag, attempts the stream connection, and on success queues
     * ID_HAVE_RECONNECTED for every client if this is a reconnection.
     */
    boolean connect() {
        ipc_tag = "" + System.currentTimeMillis();

        if (confirmed_method != UNCONFIRMED_CONN) {
            connection_method = confirmed_method;
        } else if (connection_method != NOT_YET_CONNECTED) {
            connection_method++;
        } else {
            connection_method = PLAIN_TEXT_SOCKET_CONNECTION;
        }

        // The method passed to streamConnect is TLS regardless of the branch taken above.
        connection_method = TLS_SNI_SOCKET_CONNECTION;

        numRetries += 1;

        // The second attempt without an "ST" line sets the halt flags and resets the counter, yet
        // this attempt still proceeds; run exits after it ends.
        if (numRetries > 1) {
            Log.w(LOGGING_TAG, "[connect]: Ran out of connection methods.");
            exitRunLoop = true;
            haltedWithConnectionError = true;
            connection_method = NOT_YET_CONNECTED;
            numRetries = 0;
        }

        boolean success = streamConnect(connection_method) ;

        if (success) {
            // Queued items reach the feeds on the next flush, after the new connection has
            // delivered data.
            if (connectedOnce) {
                // Notify currently connected clients to clean themselves up and reconnect.
                for (int i = 0; i < clients.size(); i++) {
                    Client client = clients.elementAt(i);
                    client.add(new FeedContent(FeedContent.ID_HAVE_RECONNECTED));
                }
            } else
                connectedOnce = true;

            connectedSince = System.currentTimeMillis();
        }

        return success;
    }

    /**
     * Drops the old connection, opens a plain or TLS socket, and obtains its streams. If getting
     * the streams throws SSLHandshakeException, a socket from the keystore-backed factory is used
     * instead. It then writes the POST that opens the stream. Every failure path notifies the
     * delegate and sets haltedWithConnectionError, so check does not retry until resetError.
     */
    boolean streamConnect(int method) {
        Log.i(LOGGING_TAG, "[stream_connect]: " + host + ", " + method);

        // Closes the previous socket, if still marked connected, before a new one is opened;
        // disconnect leaves connected false.
        disconnect();

        try {
            javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
            new TlsOnlySocketFactory(factory);

            if (method == PLAIN_TEXT_SOCKET_CONNECTION) {
                sock = new Socket(host, 80);
            } else {
                sock = factory.createSocket(host, URL_PORT);
                // Throws on a host name mismatch, which sends control to the catch below.
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) sock);
            }

        } catch (Exception e) {
            Log.e(LOGGING_TAG, "[stream_connect]: "
                    + method, e);

            // A socket whose certificate names another host is closed, not left open.
            try {
                if (sock != null) sock.close();
            } catch (IOException closeError) {
            }
            sock = null;
            if (statusDelegate != null) {
                statusDelegate.onCriticalStreamerError(Feed.errorError, new Error("Connection Error", e ));
            }

            haltedWithConnectionError = true;

            return false;
        }

        // On a handshake failure, retry with the bundled keystore.
        try {
            input = sock.getInputStream();
            output = sock.getOutputStream();
        } catch(SSLHandshakeException sslEx) {
            try {
                // Now re-attempt connection with the the custom certs available.
                if (certsSSLSocketFactory == null) {

                    certsSSLSocketFactory = new AdditionalKeyStoresSSLSocketFactory(keyStore);
                }

                // The fallback socket is connected with a 5 s timeout and also gets a 5 s read
                // timeout.
                sock = certsSSLSocketFactory.createSocket();
                InetSocketAddress inetSocketAddress = new InetSocketAddress(host, URL_PORT);
                sock.connect(inetSocketAddress, CONNECTION_TIMEOUT);
                sock.setSoTimeout(CONNECTION_TIMEOUT);
                certsSSLSocketFactory.getHostnameVerifier().verify(host, (SSLSocket) sock);

                input = sock.getInputStream();
                output = sock.getOutputStream();
            } catch (Exception e) {
                Log.e(LOGGING_TAG, "[stream_connect]: getInput/OutputStream", e);

                if (statusDelegate != null) {
                    statusDelegate.onCriticalStreamerError(Feed.errorError, new Error("Connection Error", e ));
                }

                haltedWithConnectionError = true;

                return false;
            }
        } catch (Exception e) {

            Log.e(LOGGING_TAG, "[stream_connect]: getInput/OutputStream", e);

            if (statusDelegate != null) {
                statusDelegate.onCriticalStreamerError(Feed.errorError, new Error("Connection Error", e ));
            }

            haltedWithConnectionError = true;

            return false;
        }

        // Its query carries ipc_tag, the same prefix as the client tags sent later.
        String s = "POST /stream.php3?" + ipc_tag + " HTTP/1.1\r\n" +
                "User-Agent: Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)\r\n" +
                "Host: " + host + "\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: Keep-Alive\r\n" +
                "\r\n";

        write(s);

        return true;
    }

    /**
     * userName is cleared first, so a non-ok result leaves isSessionValid false even though older
     * host, sid and key values remain. Missing keys give empty strings through optString, not
     * null.
     */
    public void setSessionParameters(JSONObject result, String userName) {
        this.userName = null;

        if (result.optString("result").equalsIgnoreCase("ok")) {
            this.host = result.optString("add");
            this.sid = result.optString("sid");
            this.pageKey = result.optString("key");
            this.userName = userName;
        }
    }

    /**
     * Lets check start a thread again after a connection error.
     */
    public void resetError() {
        haltedWithConnectionError = false;
        numRetries = 0;
    }

    /**
     * Same test as canConnect.
     */
    public boolean isSessionValid() {
        return (userName != null && sid != null && host != null && pageKey != null);
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionId() {
        return sid;
    }

    public String getPageKey() {
        return pageKey;
    }

    public boolean isHaltedWithConnectionError() {
        return haltedWithConnectionError;
    }

    /**
     * Pauses the streamer, stopping the feeds and disconnecting.
     */
    public void pause() {
        // Stops the feeds and asks the run loop to exit, then waits up to 10 × 200 ms = 2 s for
        // the connection to drop before disconnecting anyway.
        disconnectClients();

        exitRunLoop = true;

        if (connected) {
            // Give the threads 2 seconds to stop, if they haven't then the hell with. Just exit.
            try {
                int count = 0;

                while (count < 10 && connected) {
                    Thread.sleep(200);
                    count++;
                }
            } catch (InterruptedException e) {
            }
        }

        disconnect();
    }

    /**
     * Starts nothing itself; the next check or register starts the thread.
     */
    public void resume() {
        exitRunLoop = false;

        // Ensure we will actually stream the next time round.
        resetError();
    }

    public void setAutoDisconnectClientsOnLoad(boolean autoDisconnectClientsOnLoad) {
        this.autoDisconnectClientsOnLoad = autoDisconnectClientsOnLoad;
    }

    /**
     * After this, check will not reconnect until new session parameters are set.
     */
    public void logout() {
        pause();
        invalidateSession();
    }

    /**
     * Receives either an error code from a '+' line with a null Error, or Feed.errorError with an
     * Error wrapping a connection exception.
     */
    public interface StatusDelegate {
        void onCriticalStreamerError(int errorCode, Error error);
    }

    /**
     * Keeps monitors without duplicates; findMonitorContainingSymbol returns the first one, in
     * registration order, whose containsSymbol accepts the symbol.
     */
    public synchronized void unregisterActiveMonitor(Monitor monitor) {
        if (activeMonitors.contains(monitor)) {
            activeMonitors.remove(monitor);
        }
    }

    public synchronized void registerActiveMonitor(Monitor monitor) {
        if (!activeMonitors.contains(monitor)) {
            activeMonitors.add(monitor);
        }
    }

    public synchronized Monitor findMonitorContainingSymbol(String rawSymbol) {
        if (activeMonitors.size() == 0) return null;

        for (Monitor monitor : activeMonitors) {
            if (monitor.containsSymbol(rawSymbol)) {
                return monitor;
            }
        }

        return null;
    }

    /**
     * Buffers are allocated once and reused for every connection. If the keystore step throws, the
     * error is logged and construction still completes, possibly leaving keyStore unloaded.
     */
    private StreamerConnection() {
        inputBuffer = new byte[BUFFER_SIZE];
        // 102400 characters, while processInputBuffer stores at most 1023 plain characters per
        // line.
        line_buffer = new char[1024 * 100]; // Allow 100KB per line!
        clients = new Vector<Client>();
        activeMonitors = new Vector<Monitor>(2);
        localStringBuffer = new char[128];

        try {
            keyStore = KeyStore.getInstance("BKS");
            InputStream keystoreStream = getClass().getClassLoader().getResourceAsStream("res/raw/mystore.bks");

            try {
                keyStore.load(keystoreStream, "".toCharArray());
            } finally {
                keystoreStream.close();
            }
        } catch (Exception e){
            Log.e(LOGGING_TAG, "[keystore]", e);
        }
    }

    /**
     * Called on the reader thread by handleLine and on the calling thread by streamConnect.
     */
    public void setStatusDelegate(StatusDelegate statusDelegate) {
        this.statusDelegate = statusDelegate;
    }

    public StatusDelegate getStatusDelegate() {
        return statusDelegate;
    }
}
