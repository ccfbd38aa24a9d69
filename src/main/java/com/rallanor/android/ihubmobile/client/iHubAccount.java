/*
 * Holds the signed-in user's session state in memory. loadFromObject reads identity and
 * subscription fields from a logon reply, and setAuthorizations reads quote delays, level-2 rights
 * and enhanced access. The class also keeps mailbox unread counters and a Favorites holder. save
 * and saveWithPassword write identity and an optional password to shared preferences, and reset
 * clears the in-memory state and then persists the cleared identity. The two exchange-list getters
 * turn the authorization maps into comma-separated exchange names through
 * Exchange.forSymbolPrefix.
 */
package com.rallanor.android.ihubmobile.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallanor.android.ihubmobile.configuration.SharedConfig;
import com.rallanor.android.ihubmobile.model.ihub.Favorites;
import com.rallanor.android.ihubmobile.model.ihub.Mailbox;
import com.rallanor.android.streamer.client.model.Exchange;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iHubAccount {
    
    /**
     * Unread counters; set from a logon reply or setMessagesCounts, moved by the update...CountAdd
     * methods and summed by getMailboxUnreadCount.
     */
    private int mailboxPrivateMessagesCount = 0, mailboxPublicRepliesCount = 0, mailboxAlertsCount = 0;
    private Mailbox mailbox;
    
    /**
     * One instance for the object's whole life; reset clears its contents rather than replacing
     * it.
     */
    private final Favorites favorites = new Favorites ();
    
    // these are pieces of information retrieved from logon...
    private String loginName, screenName, userId, accountCheckSum, accountType, announce, offerProducts;
    private Boolean requestRating, irp;
    private Date loginExpiration, subscriptionExpirationDate, nextBillingDate;
    /**
     * Exchange key to quote delay; a value of 0 or less counts as realtime in
     * getRealtimeAuthorizedExchangeList. Null until setAuthorizations runs or after
     * resetAuthorizations.
     */
    private Map<String, Integer> exchangeDelays;
    /**
     * Used as a set: every key maps to 1. Null when no exchange is authorized.
     */
    private Map<String, Integer> level2AuthExchanges;
    
    private boolean enhancedAccessEnabled;
    
    public iHubAccount() {
    }
    
    public String getLoginName(){return loginName;}
    public String getScreenName(){return screenName;}
    public String getUserId(){return userId;}
    public String getAccountCheckSum(){return accountCheckSum;}
    public String getAccountType(){return accountType;}
    public Map<String, Integer> getExchangeDelays(){return exchangeDelays;}
    public Map<String, Integer> getLevel2AuthExchanges(){return level2AuthExchanges;}
    public boolean isEnhancedAccessEnabled(){return enhancedAccessEnabled;}
    public Date getLoginExpiration(){return loginExpiration;}
    public String getOfferProducts(){return offerProducts;}
    public Date getSubscriptionExpirationDate(){return subscriptionExpirationDate;}
    public Date getNextBillingDate(){return nextBillingDate;}
    public void resetAnnouncement(){announce=null;}
    public String getAnnounce(){return announce;}
    /**
     * Returns the flag as it was before any reset, so with reset true the first call after a logon
     * that asked to rate returns true and later calls return false.
     */
    public Boolean isRatingRequested(Boolean reset) {
    	Boolean r=requestRating;
    	if (reset) requestRating=false;
    	return r;
    }
    /**
     * Updates login info (loginName, userId, accountCheckSum, ...)
     * @param result with the following structure:
     *  {
     *   "account":{
     *      "hubOrigID":"...",
     *      "checkSum":"...",
     *      "screenName":"...",
     *      "accountType":"...",
     *      "offerProducts":"..." (optional),
     *      "subscriptionExpiration":"..." (seconds, optional),
     *      "isIRP": true/false
     *   },
     *   "announce":"..." (optional),
     *   "askToRate":true/false (optional),
     *   "messages":{
     *      "boardMsg":1,
     *      "privateMsg":1,
     *      "alerts":1
     *   } (optional),
     *   "favorites":{...} (optional)
     *  }
     * @param username                  string with your user name
     *
     */
   
    public boolean loadFromObject(JSONObject result, String username) {
        JSONObject account = null;
        
        try {
            // getJSONObject throws when "account" is missing or not an object; the catch then
            // drops the identity and reports failure, leaving the other fields as they were.
            account = result.getJSONObject("account");
        }
        catch(JSONException ex) {
            this.userId=null;
            this.accountCheckSum = null;
            return false;
        }
        if (account == null) {
            return false;
        }
        
        // Fields are only overwritten once an "account" object exists, so a failed parse keeps the
        // previous screen name and subscription data.
        this.loginName = username;
        
        this.userId = account.optString("hubOrigID", null);
        this.accountCheckSum = account.optString("checkSum", null);
        this.screenName = account.optString("screenName", null);
        this.accountType = account.optString("accountType", null);
        this.announce = result.optString("announce", null);
        // The isNull check makes an explicit JSON null, as well as a missing key, store a Java
        // null.
        if (!account.isNull("offerProducts"))
        	this.offerProducts = account.optString("offerProducts", null);
        else this.offerProducts = null;
        requestRating=result.optBoolean("askToRate", false);
        
        
        String seconds=null;
        if (!account.isNull("subscriptionExpiration"))
        	seconds=account.optString("subscriptionExpiration", null);
        
        if (seconds==null) this.subscriptionExpirationDate = null;
        else {
        	// The value is seconds and Date wants milliseconds: "90" becomes 90000 ms after the
        	// epoch. Text that is not a whole number makes parseLong throw out of this method.
        	subscriptionExpirationDate = new Date(Long.parseLong(seconds) * 1000);
        }
        
        this.irp=account.optBoolean("isIRP", false);
        
        // Counts and favorites are only touched when the reply carries them; otherwise earlier
        // values stay.
        if (result.has("messages")) {
            processMessagesCounts(result.optJSONObject("messages"));
        }
        if (result.has("favorites")) {
            processFavoritesCounts (result.optJSONObject("favorites"));
        }
        
        return true;
    }
    
    private void processFavoritesCounts (JSONObject jsonFavoritesCounts) {
        favorites.updateFavoritesUnreadCounts (jsonFavoritesCounts);
    }
    
    /**
     * Also sets the alerts count, unlike the public setMessagesCounts(JSONObject); a missing key
     * resets its counter to 0.
     */
    private void processMessagesCounts(JSONObject jsonMessageObject) {
        mailboxPrivateMessagesCount = jsonMessageObject.optInt("privateMsg", 0);
        mailboxPublicRepliesCount = jsonMessageObject.optInt("boardMsg", 0);
        mailboxAlertsCount = jsonMessageObject.optInt("alerts", 0);
    }

    
    public void setAuthorizations(JSONObject userObj) {
        setAuthorizations(userObj, true);
    }
    
    /**
     * Always replaces exchangeDelays with a new map, which is empty when "quote_delay" is missing.
     * It also clears level-2 and enhanced access before reading them, so any key absent from
     * userObj removes that right.
     */
    private void setAuthorizations(JSONObject userObj, boolean v3) {
        Map<String, Integer> quoteDelays=new HashMap<>();
        
        JSONArray l2auth=null;
        Object mobileAccess=null;
        JSONObject quoteDelay=null;
        
        try {
        	quoteDelay=userObj.getJSONObject("quote_delay");
        } catch(JSONException ex) {}
        
        if (quoteDelay!=null) {
            Iterator<String> iter=quoteDelay.keys();
            while (iter.hasNext()) {
            	String key=iter.next();
            	// optInt yields 0 for a non-numeric value, which then counts as realtime.
            	quoteDelays.put(key, quoteDelay.optInt(key));
            }
        }
        
		exchangeDelays=quoteDelays;
        level2AuthExchanges=null;
		enhancedAccessEnabled=false;
        
        try {
        	l2auth=userObj.getJSONArray("level2_authorized");
        } catch(JSONException ex) {}
        
        // An empty array leaves level2AuthExchanges null, the same as a missing key.
        if (l2auth!=null && l2auth.length() > 0) {
        	level2AuthExchanges = new HashMap<>();
        	
        	for (int i=0; i<l2auth.length(); ++i) {
        		level2AuthExchanges.put(l2auth.optString(i), 1);
        	}
    	}
        
        try {
        	mobileAccess=userObj.get("mobileAccess");
        } catch(JSONException ex) {}
        
        if (mobileAccess!=null && mobileAccess != JSONObject.NULL) { // sometimes returned as int
        	// Integer case: 0 gives false, 2 gives true.
        	if (mobileAccess.getClass()==Integer.class) this.enhancedAccessEnabled=(Integer)mobileAccess > 0;
        	else this.enhancedAccessEnabled=true; // any non-int value means enhanced access is enabled
        	
        }
    }
    
    private static boolean isValidAccountInfo(Map<String, String> account) {
        if (account == null) {
            return false;
        }
        
        String userId = account.containsKey("hubOrigID") ? account.get("hubOrigID") : null;
        String checkSum = account.containsKey("checkSum") ? account.get("checkSum") : null;
        
        // Both ids must be present and parse to non-zero numbers; non-numeric text makes parseLong
        // throw.
        return (userId != null && checkSum != null && Long.parseLong(userId) != 0 && Long.parseLong(checkSum) != 0);
    }
    
    public boolean isAccountValid() {
        // Needs a non-empty user id but only a non-null checksum.
        return (this.userId != null && this.userId.length() > 0 && this.accountCheckSum != null);
    }
    
    /**
     * Leaves the alerts count unchanged; a missing key sets its counter to 0.
     */
    public void setMessagesCounts(JSONObject jsonMessageObject) {
        this.mailboxPrivateMessagesCount = jsonMessageObject.optInt("privateMsg", 0);
        this.mailboxPublicRepliesCount = jsonMessageObject.optInt("boardMsg", 0);
    }
    
    /**
     * Counts come from the list sizes; alerts are unchanged.
     */
    public void setMessagesCounts(Mailbox mailbox) {
        this.mailboxPrivateMessagesCount = mailbox.getPrivateMessages().size();
        this.mailboxPublicRepliesCount = mailbox.getPublicReplies().size();
    }
    
    public int getMailboxPublicRepliesCount() {
        return mailboxPublicRepliesCount;
    }
    
    public int getMailboxPrivateMessagesCount() {
        return mailboxPrivateMessagesCount;
    }
    
    public int getMailboxAlertsCount() {
        return mailboxAlertsCount;
    }
    
    /**
     * No bounds check: a negative argument decrements.
     */
    public void updateMailboxAlertsCountAdd (int countToAdd) {
        mailboxAlertsCount+=countToAdd;
    }
    
    public void updateMailboxPrivateMessagesCountAdd (int countToAdd) {
        mailboxPrivateMessagesCount+=countToAdd;
    }
    
    public void updateMailboxPublicRepliesCountAdd (int countToAdd) {
        mailboxPublicRepliesCount+=countToAdd;
    }
    
    public Mailbox getMailbox() {
        return mailbox;
    }
    
    /**
     * justUpdated runs before the field is assigned, so a null argument throws with the old
     * mailbox still in place.
     */
    public void updateMailbox (Mailbox mailbox) {
        mailbox.justUpdated();
        this.mailbox = mailbox;
    }
    
    /**
     * Joins keys in HashMap iteration order, so the order is not fixed; prefixes Exchange does not
     * recognize are shown as the raw key. Null when there are no level-2 rights.
     */
    public CharSequence getL2AuthorizedExchangeList(){
    	if (level2AuthExchanges==null || level2AuthExchanges.size()==0) return null;
    	
    	StringBuilder buf=new StringBuilder();
    	
    	for(String k:level2AuthExchanges.keySet()){
    		if(buf.length()>0) buf.append(", ");
    		
    		Exchange exchange=Exchange.forSymbolPrefix(k);
    		
    		String ename=k;
    		if(exchange!=null) ename=exchange.getName();
    		
    		buf.append(ename);
    	}
    	
    	return buf.length() > 0 ? buf.toString() : null;
    }
    
    public CharSequence getRealtimeAuthorizedExchangeList() {
    	if (exchangeDelays==null || exchangeDelays.size()==0) return null;
    	
    	StringBuilder buf=new StringBuilder();
    	
    	for (String k:exchangeDelays.keySet()) {
    		// Delayed exchanges are skipped: {"A":0,"B":15} lists only A's name. Returns null when
    		// none is realtime.
    		if (exchangeDelays.get(k) > 0) continue;
    		
    		if (buf.length()>0) buf.append(", ");
    		
    		Exchange exchange=Exchange.forSymbolPrefix(k);
    		
    		String ename=k;
    		if (exchange!=null) ename=exchange.getName();
    		
    		buf.append(ename);
    	}
    	
    	return buf.length() > 0 ? buf.toString() : null;
    }

    /**
     * userId and accountCheckSum are removed first, so a null field deletes any stored value;
     * loginName is only ever overwritten and never removed. commit writes synchronously.
     */
    public void save(Context context) {

        SharedPreferences.Editor editor=SharedConfig.getPreferences (context).edit();
        
        editor.remove("userId");
        editor.remove("accountCheckSum");
        
        if (loginName != null) {
            editor.putString("loginName", loginName);
        }
        
        if (userId != null) {
            editor.putString("userId", userId);
        }
            
        if (accountCheckSum != null) {
            editor.putString("accountCheckSum", accountCheckSum);
        }

        editor.commit();

    }

    /**
     * Uses a second editor after save has committed. The stored password is removed and only
     * rewritten when non-null, so passing null erases it.
     */
    public void saveWithPassword(Context context, String loginPassword) {

        save(context);

        SharedPreferences.Editor editor=SharedConfig.getPreferences (context).edit();

        editor.remove("loginPassword");

        if (loginPassword != null) {

            editor.putString("loginPassword", loginPassword);
        }

        editor.commit();

    }

	/**
	 * Login name, announcement, IRP flag and rating flag are left as they are. resetLoginCookies
	 * already persists the cleared identity, and the final saveWithPassword writes it again with
	 * no password.
	 */
	public void reset(Context context) {

        this.resetLoginCookies(context);

        this.resetLoginInfo();
	    this.resetAuthorizations();

        this.mailboxPrivateMessagesCount = 0;
        this.mailboxPublicRepliesCount = 0;
        this.mailboxAlertsCount = 0;
        this.mailbox = null;
        
        this.favorites.reset();

        this.resetSubscriptionInfo();
        
        this.saveWithPassword(context, null);
    }

    public void resetAuthorizations() {
        this.exchangeDelays = null;
        this.level2AuthExchanges = null;
        this.enhancedAccessEnabled = false;
    }

    /**
     * Persisting here also removes any stored password, because saveWithPassword is called with
     * null.
     */
    public void resetLoginCookies(Context context) {
    	this.userId = null;
        this.accountCheckSum = null;
        this.saveWithPassword(context, null);
    }

    protected void resetSubscriptionInfo() {
        this.offerProducts = null;
        this.subscriptionExpirationDate = null;
        this.nextBillingDate = null;
    }

    private void resetLoginInfo() {
        this.screenName = null;
        this.accountType = null;
        this.loginExpiration = null;
    }

    public Favorites getFavorites() {
        return favorites;
    }
    
    public int getMailboxUnreadCount() {
        return mailboxPrivateMessagesCount + mailboxPublicRepliesCount + mailboxAlertsCount;
    }
    
    /**
     * Returns -1 for a null or empty key, an unknown exchange or before authorizations load, which
     * keeps it distinct from a real delay of 0.
     */
    public int getQuoteDelayForExchange(String exchange) {
    	if (exchange == null || exchange.length() == 0 || exchangeDelays == null) return -1;
    	Integer delay = exchangeDelays.get(exchange);
    	return delay == null ? -1 : delay.intValue();
    }
    
    /**
     * False for a null or empty key, or when no level-2 rights are loaded.
     */
    public boolean isAuthorizedForLevel2OnExchange(String exchange) {
    	if (exchange == null || exchange.length() == 0 || level2AuthExchanges == null) return false;
    	return level2AuthExchanges.containsKey(exchange);
    }
    
    /**
     * Boxed value: null until a logon reply has been loaded.
     */
    public Boolean isIRP() {
    	return irp;
    }
}
