/*
 * A process-wide list of recently used emojicons. It is created on the first getInstance call,
 * under double-checked locking. At creation it is filled from the "recent_emojis" string in the
 * private "emojicon" preferences, where the codes are joined by '~'.
 */
package com.netease.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.emoji.emoji.Emojicon;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmojiconRecentsManager extends ArrayList<Emojicon> {
	private static EmojiconRecentsManager instance = null;
	private static final Object instanceLock = new Object();

	private Context context;

	/**
	 * The context matters only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static EmojiconRecentsManager getInstance(Context context) {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new EmojiconRecentsManager(context);
				}
			}
		}
		return instance;
	}

	private EmojiconRecentsManager(Context context) {
		// Keeps the application context, so the long-lived instance holds no activity context.
		this.context = context.getApplicationContext();
		loadRecents();
	}

	@Override
	public boolean remove(Object object) {
		return super.remove(object);
	}

	final SharedPreferences getPreferences() {
		return context.getSharedPreferences("emojicon", Context.MODE_PRIVATE);
	}

	private void loadRecents() {
		SharedPreferences pref = getPreferences();
		String recents = pref.getString("recent_emojis", "");
		StringTokenizer tokenizer = new StringTokenizer(recents, "~");
		while (tokenizer.hasMoreTokens()) {
			try {
				// Tokens that the Emojicon constructor rejects with NumberFormatException are
				// skipped. Adjacent '~' separators produce no empty tokens.
				super.add(new Emojicon(tokenizer.nextToken()));
			} catch (NumberFormatException ignored) {

			}
		}
	}
}
