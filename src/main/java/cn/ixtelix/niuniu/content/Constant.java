/*
 * Holds shared constants: SDK app identifiers, the string keys used in video-call attribute maps,
 * and integer action codes. The action codes run from 1 to 15 with no gaps or repeats.
 */
package cn.ixtelix.niuniu.content;

public class Constant {

    public static final String WEINXIN_APPID = "YOUR_WEIXIN_APP_ID";
    public static final String WEIXIN_SECRET = "YOUR_WEIXIN_SECRET";

    public static final String AGORA_APPID = "YOUR_AGORA_APP_ID";

    /**
     * Keys for the fields of a video-call attribute map; VIDEO_ATTR_ACTION is the one named for
     * the ACTION_* codes below.
     */
    public static final String VIDEO_ATTR_ACTION = "action";
    public static final String VIDEO_ATTR_UID = "uid";
    public static final String VIDEO_ATTR_NAME = "nickname";
    public static final String VIDEO_ATTR_PHOTO = "photoUrl";
    public static final String VIDEO_ATTR_IS_GROUP = "isGroup";
    public static final String VIDEO_ATTR_CONVERSATION = "conversationId";
    public static final String VIDEO_ATTR_PAINT = "sendDic";
    public static final String VIDEO_ATTR_ADD_COUNT = "count";
    public static final String VIDEO_ATTR_PAGE = "page";
    public static final String VIDEO_ATTR_PDF = "pdfId";

    /**
     * Codes 10 to 14 repeat codes 3 to 7 with a _WB suffix, and 15, adding a page, exists only in
     * the _WB set.
     */
    public static final int ACTION_CALL = 1;
    public static final int ACTION_END_CALL = 2;
    public static final int ACTION_DRAW_LINE = 3;
    public static final int ACTION_DELETE_ALL = 4;
    public static final int ACTION_DELETE_LINE = 5;
    public static final int ACTION_ADD_LINE = 6;
    public static final int ACTION_SHOW_PAGE = 7;
    public static final int ACTION_SEND_PIC = 8;
    public static final int ACTION_SEND_PDF = 9;
    public static final int ACTION_DRAW_LINE_WB = 10;
    public static final int ACTION_DELETE_ALL_WB = 11;
    public static final int ACTION_DELETE_LINE_WB = 12;
    public static final int ACTION_ADD_LINE_WB = 13;
    public static final int ACTION_SHOW_PAGE_WB = 14;
    public static final int ACTION_ADD_PAGE_WB = 15;
}
