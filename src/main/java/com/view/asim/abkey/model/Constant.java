/*
 * Holds three public static constants, and all three are null.
 */
package com.view.asim.abkey.model;

import android.content.Intent;

public class Constant {
    public static final Intent AKEY_STATUS_UPDATE = null;
    public static final String AKEY_STATUS_KEY = null;
    public static final String AKEY_STATUS_ATTACHED_CHANGED = null;

}
