/*
 * Seeds the emojicon preferences with two codes joined by "~". It then checks that the recents
 * manager loads them as two entries in their stored order, matching the first by Emojicon equality
 * and the second by its code.
 */
package com.netease.emoji;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.netease.emoji.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiconRecentsManagerTest {

    @Test
    public void loadsTheStoredRecentsInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the entry is stored before getInstance reads it.
        context.getSharedPreferences("emojicon", Context.MODE_PRIVATE).edit()
                .putString("recent_emojis", "[01-嘟嘴]~[01-拳头]").commit();

        EmojiconRecentsManager recents = EmojiconRecentsManager.getInstance(context);

        assertEquals(2, recents.size());
        assertEquals(Emojicon.fromCode("[01-嘟嘴]"), recents.get(0));
        assertEquals("[01-拳头]", recents.get(1).code);
    }
}
