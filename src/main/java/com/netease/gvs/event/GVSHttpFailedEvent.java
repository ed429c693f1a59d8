/*
 * Reports a failed HTTP request. The type names which request failed, the error body holds the
 * server's details, and the object and page ids let the page that made the request recognize its
 * failure. This copy constructor calls the base copy constructor, so the silent flag travels with
 * the event. getErrNo gives a numeric code even when no error body exists.
 */
package com.netease.gvs.event;

import com.netease.gvs.http.bean.HBError;

public class GVSHttpFailedEvent extends GVSEvent
{
    private static final String TAG = GVSHttpFailedEvent.class.getSimpleName();

    /**
     * One value per request kind, grouped by area below; a new request needs its own value here
     * for its failure to be told apart.
     */
    public enum GVSHttpFailedEventType
    {
        USER_SIGNIN,
        USER_SIGNOUT,
        USER_FIND,
        USER_UPDATE,
        USER_GAMES,
        USER_VIDEOS,
        USER_FAVORITE_VIDEOS,
        USER_FOLLOWERS,
        USER_FOLLOW,
        USER_UNFOLLOW,
        USER_FOLLOWINGS,
        USER_FIND_LIST,
        USER_TOP_COMMENTATORS,
        USER_SIGNIN_TOKEN,
        USER_SIGNIN_WEIBO,
        USER_SIGNIN_QQ,
        USER_SIGNIN_NETEASE,
        USER_SMS_VERICODE,
        USER_SMS_VERICODE_VERIFY,
        USER_SIGNUP_MOBILE,
        USER_SIGNIN_MOBILE,
        USER_RESET_PASSWORD,
        USER_CHANGE_PASSWORD,
        USER_BLACKLIST,
        USER_CHAT_BLAME,

        GAME_GET,
        GAME_GET_INFO,
        GAME_VIDEO,
        GAME_FOLLOWERS,
        GAME_FOLLOW,
        GAME_UNFOLLOW,
        GAME_BATCH_UNFOLLOW,
        GAME_PLAYERS,
        GAME_CATEGORY,
        GAME_PROPOSAL,
        GAME_STYLES,

        VIDEO_GET,
        VIDEO_GET_INFO,
        VIDEO_GET_COMMENTS,
        VIDEO_COMMENT,
        VIDEO_LIKE,
        VIDEO_UNLIKE,
        VIDEO_PLAY,
        VIDEO_FAVORITES,
        VIDEO_UNFAVORITES,
        VIDEO_BATCH_UNFAVORITES,
        VIDEO_DELETE,
        VIDEO_UPDATE,
        COMMENT_DELETE,
        COMMENT_BLAME,
        VIDEO_GET_SHARE_CODE,

        VIDEO_UPLOAD_INITIATE,
        VIDEO_UPLOAD_PART,
        VIDEO_UPLOAD_PART_NOS,
        VIDEO_UPLOAD_COMPLETE,
        VIDEO_UPLOAD_ABORT,
        VIDEO_UPLOAD_LIST,

        SEARCH_HOT,
        SEARCH_SUGGESTIONS,
        SEARCH_VIDEOS,
        SEARCH_GAMES,
        SEARCH_USERS,

        SYSTEM_VERSION,
        SYSTEM_FEEDBACK,

        ACTIVITIES,
        ACTIVITY_CANDIDATE,

        LOG_APP_INITIALIZE,
        LOG_APP_ACTIVATE,
        LOG_APP_DEACTIVATE,
        LOG_GAME_INSTALL,
        LOG_VIDEO_SHARE,
        LOG_VIDEO_PAGE_VISIT,
        LOG_GAME_PAGE_VISIT,
        LOG_USER_PAGE_VISIT,

        NOTIF_COUNT,
        NOTIF_VIDEOS,
        NOTIF_NOTIFICATIONS,
        NOTIF_LIKES,
        NOTIF_RESET,

        UPDATE_TOKEN
    }

    /**
     * HttpFailed type
     */
    private GVSHttpFailedEventType eventType;
    /**
     * error info
     */
    private HBError errorInfo;
    /**
     * objectId of HttpFailedEvent
     */
    private int objectId;
    /**
     * pageId of HttpFailedEvent
     */
    private int pageId;

    /**
     * errorInfo may be null; getErrNo and toString both allow for that.
     */
    public GVSHttpFailedEvent(GVSHttpFailedEventType eventType, HBError errorInfo, int objId, int pageId)
    {
        this.eventType = eventType;
        this.errorInfo = errorInfo;
        objectId = objId;
        this.pageId = pageId;
    }

    /**
     * Goes through the base copy constructor, so silent is copied; isSucceed is not and starts
     * false.
     */
    public GVSHttpFailedEvent(GVSHttpFailedEvent event, GVSEventStatus eventStatus)
    {
        super(event, eventStatus);
        eventType = event.getEventType();
        errorInfo = event.getErrorInfo();
        objectId = event.getObjectId();
        pageId = event.getPageId();
    }

    public GVSHttpFailedEventType getEventType()
    {
        return eventType;
    }

    public void setEventType(GVSHttpFailedEventType eventType)
    {
        this.eventType = eventType;
    }

    public HBError getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(HBError errorInfo)
    {
        this.errorInfo = errorInfo;
    }

    /**
     * Returns -1 when errorInfo is null, otherwise the errno it carries, so callers get a code
     * without checking for null first.
     */
    public int getErrNo()
    {
        return errorInfo != null ? errorInfo.getErrno() : -1;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
    }

    public int getPageId()
    {
        return pageId;
    }

    public void setPageId(int pageId)
    {
        this.pageId = pageId;
    }

    @Override
    public String toString()
    {
        // Includes errorInfo through its own toString; the object id is left out.
        return "CSNHttpFailedEvent=[eventType:" + eventType + ", eventState:" + eventStatus + " pageId:" + pageId +
               ", errorInfo:" + errorInfo + "]";
    }
}
