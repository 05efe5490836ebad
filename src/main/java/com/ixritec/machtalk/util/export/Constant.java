/*
 * Holds shared constants: a login-type enum keyed by numeric code, string keys for intent extras
 * and notification actions, and integer kickout-source codes.
 */
package com.ixritec.machtalk.util.export;

public final class Constant {

    public static enum USER_LOGIN_TYPE{

        // 标准用户登录
        NORMAL(1),

        // 微信用户登录
        WEIXIN(7);

        /**
         * Set once by the constructor and returned unchanged by getType, so WEIXIN.getType() gives
         * 7.
         */
        private int mType;

        /**
         * Adds a lookup by numeric code beside the enum's built-in name-based valueOf; any code
         * other than 1 or 7 falls back to NORMAL, so valueOf(3) returns NORMAL instead of throwing
         * or returning null.
         */
        public static USER_LOGIN_TYPE valueOf(int type){
            switch (type){
                case 1:
                    return NORMAL;
                case 7:
                    return WEIXIN;
                default:
                    return NORMAL;
            }
        }

        private USER_LOGIN_TYPE(int type){
            this.mType = type;
        }

        public int getType(){
            return mType;
        }
    }

    /**
     * Intent Params
     */
    public static final String INTENT_MSG_DETAIL_INFO = "msgDetailInfo";
    public static final String INTENT_UID = "userId";
    public static final String INTENT_IS_OFFLINE_MSG = "isOfflineMsg";

    /**
     * Notification Params
     */
    public static final String ACTION_MSG_FAULT = "com.machtalk.sdk.msgFault";
    public static final String ACTION_MSG_ALARM = "com.machtalk.sdk.msgAlarm";
    public static final String ACTION_MSG_NOTIFY = "com.machtalk.sdk.msgNotify";
    public static final String ACTION_MSG_OFFICIAL = "com.machtalk.sdk.msgOfficial";
    public static final String ACTION_MSG_KICKOUT = "com.machtalk.sdk.msgKickout";
    /**
     * Five distinct codes from 9991 to 9995, one for each kickout source its name gives.
     */
    public static final int KICKOFF_FROM_ANDROID_APP = 9991;
    public static final int KICKOFF_FROM_IOS_APP = 9992;
    public static final int KICKOFF_FROM_WINDOW = 9993;
    public static final int KICKOFF_FROM_WEB = 9994;
    public static final int KICKOFF_FROM_WEIXIN = 9995;
}
