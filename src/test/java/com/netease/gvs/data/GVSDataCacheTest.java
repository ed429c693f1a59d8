/*
 * Checks that GVSDataCache resolves every copy of a video, user or game to one shared object per
 * id, merging the newer copy's fields into it, and that its list helpers skip entries already
 * present.
 */
package com.netease.gvs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GVSDataCacheTest {

    /**
     * The ids are derived from the video's: for 910000 the publisher is 910001 and the game is
     * 910002, which are the ids looked up below.
     */
    private static GVSVideo video(int id, String title, String userName) {
        GVSVideo video = new GVSVideo(id);
        video.setTitle(title);
        GVSUser user = new GVSUser(id + 1);
        user.setUserName(userName);
        video.setPublisher(user);
        video.setGame(new GVSGame(id + 2));
        return video;
    }

    /** Every copy of a video, its publisher and its game resolves to one shared object. */
    @Test
    public void laterCopiesUpdateTheFirstOneUnlessTold() {
        GVSDataCache cache = GVSDataCache.getInstance();
        GVSVideo first = cache.getVideo(video(910000, "old", "A"));

        // A second copy with the same id returns the first object and carries over the new title
        // and the new publisher name.
        GVSVideo merged = cache.getVideo(video(910000, "new", "B"));
        assertSame(first, merged);
        assertEquals("new", first.getTitle());
        assertSame(cache.getUser(910001), first.getPublisher());
        assertEquals("B", first.getPublisher().getUserName());
        assertSame(cache.getGame(910002), first.getGame());

        // a notification's copy does not overwrite the video, only its publisher
        GVSVideo fromNotification = video(910000, "stale", "C");
        assertSame(first, cache.getVideo(fromNotification, false));
        assertEquals("new", first.getTitle());
        assertEquals("C", first.getPublisher().getUserName());
    }

    @Test
    public void mergesSkipTheSameObjectsAndAddUserSkipsTheSameId() {
        GVSVideo a = new GVSVideo(1), b = new GVSVideo(2);
        List<GVSVideo> videos = new ArrayList<GVSVideo>(Arrays.asList(a));
        // The merge appends b once and skips a, which is already present: [a] plus [b, a, b] gives
        // [a, b].
        GVSDataCache.mergeVideoListDeduplicate(videos, Arrays.asList(b, a, b));
        assertEquals(Arrays.asList(a, b), videos);

        GVSUser u1 = new GVSUser(1), u2 = new GVSUser(2);
        List<GVSUser> users = new ArrayList<GVSUser>(Arrays.asList(u1, u2));
        // A different object with an existing id 2 leaves the list unchanged.
        GVSDataCache.addUserDeduplicate(users, new GVSUser(2), 0);
        assertEquals(Arrays.asList(u1, u2), users);
        GVSUser u3 = new GVSUser(3);
        // u3 has a new id and goes in at index 1, giving [u1, u3, u2].
        GVSDataCache.addUserDeduplicate(users, u3, 1);
        assertEquals(Arrays.asList(u1, u3, u2), users);
    }
}
