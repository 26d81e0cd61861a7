package com.belletor.dispatch;

/**
 * Request codes, the close-chat action and temporary file names shared by the screens. Request
 * codes are distinct and non-zero: SelectUsers reads 0 as "no purpose".
 */
public class AppConstants {
    public static final int REQUEST_CODE_LAUNCH_CHAT = 1;
    public static final int REQUEST_CODE_SCAN_QR = 2;
    public static final int REQUEST_CODE_SELECT_CONF_CALLEE = 3;
    public static final int REQUEST_CODE_ADD_GROUP_MEMBER = 4;
    public static final int REQUEST_CODE_ADD_DEP_MEMBER = 5;
    public static final int REQUEST_CODE_SELECT_AVATAR_ALBUM = 6;
    public static final int REQUEST_CODE_SELECT_AVATAR_CAMERA = 7;
    public static final int REQUEST_CODE_CUT_AVATAR = 8;
    public static final int REQUEST_CODE_SELECT_FILE = 9;

    public static final String ACTION_CLOSE_CHAT = "com.belletor.dispatch.close_chat";

    // Appended to LibCommonUtil.getAppDir(), which already ends with '/'.
    public static final String TEMP_AVATAR_IMAGE_NAME = "avatar_temp.jpg";
    public static final String TEMP_AVATAR_CROP_IMAGE_NAME = "avatar_crop.jpg";
}
