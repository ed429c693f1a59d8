/*
 * Stand-in for the Easemob chat SDK's EMContactManager, which no package registry serves, with the
 * chat service's blacklists, which can't be had: only the members this app calls. Each account's
 * blacklist is kept in memory. A blocked user's messages no longer reach the account; blocking
 * "both" ways also stops the account's messages to that user (EMChatManager.sendMessage).
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
    private static EMContactManager sInstance;

    /** by account: the blocked users, in the order they were blocked, and whether both ways */
    private final Map<String, LinkedHashMap<String, Boolean>> mBlacklists =
            new HashMap<String, LinkedHashMap<String, Boolean>>();

    public static synchronized EMContactManager getInstance() {
        if (sInstance == null) {
            sInstance = new EMContactManager();
        }
        return sInstance;
    }

    /** The signed-in account's blocked users (a copy); none while signed out. */
    public List<String> getBlackListUsernames() {
        String me = EMChatManager.getInstance().getCurrentUser();
        synchronized (this) {
            return new ArrayList<String>(blacklist(me).keySet());
        }
    }

    public void addUserToBlackList(String username, boolean both) throws EaseMobException {
        String me = EMChatManager.getInstance().getCurrentUser();
        if (me == null) {
            throw new EaseMobException("not logged in");
        }
        if (username == null || username.length() == 0 || username.equals(me)) {
            throw new EaseMobException("can't block " + username);
        }
        synchronized (this) {
            blacklist(me).put(username, both);
        }
    }

    public void deleteUserFromBlackList(String username) throws EaseMobException {
        String me = EMChatManager.getInstance().getCurrentUser();
        if (me == null) {
            throw new EaseMobException("not logged in");
        }
        synchronized (this) {
            if (blacklist(me).remove(username) == null) {
                throw new EaseMobException(username + " is not in the blacklist");
            }
        }
    }

    /** Whether a message from from to to is stopped: to blocked from, or from blocked to both ways. */
    synchronized boolean blocks(String from, String to) {
        return blacklist(to).containsKey(from) || Boolean.TRUE.equals(blacklist(from).get(to));
    }

    private LinkedHashMap<String, Boolean> blacklist(String account) {
        LinkedHashMap<String, Boolean> blacklist = mBlacklists.get(account);
        if (blacklist == null) {
            blacklist = new LinkedHashMap<String, Boolean>();
            mBlacklists.put(account, blacklist);
        }
        return blacklist;
    }
}
