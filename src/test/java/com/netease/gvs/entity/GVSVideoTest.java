/*
 * Checks how GVSVideo is built from an HBVideo that Gson parses, and how update merges a later
 * copy into an existing entity. bean builds the JSON around a numeric status and an optional
 * statusReason fragment, with a fixed id, title, two previews, a 125-second duration, a user and a
 * game. The first test follows the status code and refusal reasons through the entity and through
 * two later updates. The second merges a bare entity built from an id into a full one.
 */
package com.netease.gvs.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.netease.gvs.entity.GVSVideo.GVSStatus;
import com.netease.gvs.entity.GVSVideo.GVSStatusReason;
import com.netease.gvs.http.bean.HBVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GVSVideoTest {

    /**
     * reasons is spliced in right after the status number, so it must be empty or begin with a
     * comma.
     */
    private static HBVideo bean(int status, String reasons) {
        return new Gson().fromJson("{\"id\":5,\"title\":\"t\",\"status\":" + status + reasons
                + ",\"previews\":[{\"imageUrl\":\"p0\"},{\"imageUrl\":\"p1\"}],\"duration\":125,"
                + "\"user\":{\"id\":7,\"nickname\":\"u\"},\"game\":{\"id\":8,\"name\":\"g\"}}", HBVideo.class);
    }

    /** What the refused-video dialog and the re-publish page read: status, reasons, note. */
    @Test
    public void refusalReasonsBecomeAMaskAndANote() {
        // Status 9 maps to REFUSE_RULE, which counts as deleted; the two reason ids set the
        // ERROR_GAME and ERROR_BLUR bits of the mask, and the note comes from the one reason that
        // has a note.
        GVSVideo video = new GVSVideo(bean(9,
                ",\"statusReason\":[{\"id\":102,\"note\":\"n1\"},{\"id\":302}]"));
        assertEquals(GVSStatus.REFUSE_RULE, video.getStatus());
        assertTrue(video.isDeleted());
        assertTrue(video.isStatusReason(GVSStatusReason.ERROR_GAME));
        assertTrue(video.isStatusReason(GVSStatusReason.ERROR_BLUR));
        assertFalse(video.isStatusReason(GVSStatusReason.ERROR_DESCRIPTION));
        assertEquals("n1", video.getStatusReasonNote());
        // getPreview gives the first preview's image URL.
        assertEquals("p0", video.getPreview());
        assertEquals(2, video.getPreviews().length);
        // 125 seconds formats as minutes and zero-padded seconds: 2:05.
        assertEquals("2:05", video.getFormatDuration());
        assertEquals(7, video.getPublisher().getUserId());
        assertEquals(8, video.getGame().getGameId());

        // a later reply without reasons clears the mask
        video.update(bean(3, ""));
        assertEquals(GVSStatus.REVIEWING, video.getStatus());
        assertFalse(video.isDeleted());
        assertEquals(0, video.getStatusReason());

        // Status 4 maps to no GVSStatus value, so getStatus is null and the video is not deleted.
        video.update(bean(4, ""));
        assertNull(video.getStatus());
        assertFalse(video.isDeleted());
    }

    /** The cache merges copies: missing publisher, game and local file are kept, stick stays on. */
    @Test
    public void mergingKeepsWhatTheOtherCopyLacks() {
        GVSVideo cached = new GVSVideo(bean(1, ""));
        cached.setStick(true);
        cached.setLocalUrl("/sdcard/v.mp4");
        GVSUser publisher = cached.getPublisher();
        GVSGame game = cached.getGame();

        // The bare copy brings only a title and a status, so update must keep the cached stick
        // flag and local file, and the very same publisher and game objects.
        GVSVideo bare = new GVSVideo(5);
        bare.setTitle("renamed");
        bare.setStatus(GVSStatus.DELETED);
        cached.update(bare);

        assertEquals(5, cached.getVideoId());
        assertEquals("renamed", cached.getTitle());
        assertTrue(cached.isDeleted());
        assertTrue(cached.isStick());
        assertEquals("/sdcard/v.mp4", cached.getLocalUrl());
        assertSame(publisher, cached.getPublisher());
        assertSame(game, cached.getGame());
    }
}
