/*
 * Event with public simple name and result fields and no constructor; SUCCESS and FAILED are
 * defined for mResult but not enforced.
 */
package com.view.asim.event;

public class GroupAvatarUploadFinishEvent
{
    public static final String SUCCESS = "success";

    public static final String FAILED = "failed";

    public String mSimpleName;

    public String mResult;
}
