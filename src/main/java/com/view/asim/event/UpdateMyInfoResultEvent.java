package com.view.asim.event;

import com.asim.protobuf.Akeychat;

public class UpdateMyInfoResultEvent {

    // result success or failed
    public boolean isSuccess;

    // The type for the field being changed
    public int mType;

    // The response of changing request
    public Akeychat.UserPublicSetResponse response;

    /**
     * The arguments are stored as given. The constructor doesn't tie response to isSuccess.
     */
    public UpdateMyInfoResultEvent(boolean isSuccess, int type, Akeychat.UserPublicSetResponse response) {
        this.isSuccess = isSuccess;
        this.mType = type;
        this.response = response;
    }
}
