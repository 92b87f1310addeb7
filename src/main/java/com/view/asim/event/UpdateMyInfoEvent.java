/*
 * Pairs a User with an int code naming which profile field changed; the UPDATE constants are the
 * named codes, and every one of them is distinct.
 */
package com.view.asim.event;

import com.view.asim.model.User;

public class UpdateMyInfoEvent {

    public static final int UPDATE_AVATAR = 0x0001;

    public static final int UPDATE_REMARK = 0x0002;

    public static final int UPDATE_REGION = 0x0003;

    public static final int UPDATE_NICKNAME = 0x0004;

    public static final int UPDATE_GENDER = 0x0005;

    public static final int UPDATE_BINDID = 0x0006;

    public static final int UPDATE_PUBLICKEY = 0x0007;

    public static final int UPDATE_APP_PLT = 0x0008;

    public static final int UPDATE_APP_VER = 0x0009;

    /**
     * Hex 0x0010 is 16, not 10, so the codes run 1 to 9 and then 16 to 19, leaving 10 to 15
     * unused.
     */
    public static final int UPDATE_SHOW_PHONE_SWITCH = 0x0010;

    public static final int UPDATE_AKEYID = 0x0011;

    public static final int UPDATE_PASSCODE = 0x0012;

    public static final int UPDATE_SCREENSHOT_PUNISH = 0x0013;

    public User mUser;
    public int mType;

    public UpdateMyInfoEvent(User user, int type){
        mUser = user;
        mType = type;
    }
}
