/*
 * Holds one row of a search result: an int type code, a name, a count and a display name, along
 * with shared constants that label result kinds. The TYPE_ values run from 1 to 16 and pair most
 * kinds with a "more" entry, such as user and more user or group and more group. The hex constants
 * and the M_ strings are further keys kept alongside them. Nothing in the class reads any constant
 * itself, so their meaning is set by the code that assigns and compares type.
 */
package com.view.asim.model;

public class SearchResultModel {

    public static final int G_AKEY = 0x1101;

    public static final int G_MEM_DN = 0x1102;//display name

    public static final int G_NEWS = 0x1103;

    public static final int C_AKEYID = 0x1402;

    public static final int C_PHONE = 0x1403;

    public static final int C_NICK = 0x1404;

    public static final int U_AKEY = 0x1001;

    public static final int U_PHONE = 0x1002;

    public static final int U_NICKNAME = 0x1003;

    public static final int U_REMARK = 0x1004;

    public static final int U_AREA = 0x1005;

    public static final int F_NAME = 0x1301;

    public static final int C_COUNT = 0x1401;

    public static final int M_CONTENT = 0x1201;

    /**
     * TYPE_ codes run from 1 to 16 with no gaps. For user, group, message, feature and call, the
     * "more" code is one above the plain one, e.g. TYPE_GROUP 3 and TYPE_MORE_GROUP 4. The
     * save-to-group pair differs by two: 13 and 15.
     */
    public static final int TYPE_USER = 1;

    public static final int TYPE_MORE_USER = 2;

    public static final int TYPE_GROUP = 3;

    public static final int TYPE_MORE_GROUP = 4;

    public static final int TYPE_MESSAGE = 5;

    public static final int TYPE_MORE_MESSAGE = 6;

    public static final int TYPE_FEATURE = 7;

    public static final int TYPE_MORE_FEATURE = 8;

    public static final int TYPE_SEARCH = 9;

    public static final int TYPE_CALL = 10;

    public static final int TYPE_MORE_CALL = 11;

    public static final int TYPE_TITLE = 12;

    public static final int TYPE_STG_USER = 13; // have save to group
    public static final int TYPE_STG_GROUP = 14;

    public static final int TYPE_MORE_STG_USER = 15; // have save to group
    public static final int TYPE_MORE_STG_GROUP = 16;

    public static final String M_USR_MEM = "m_usr_mem"; // user

    public static final String M_CALL_LOG = "m_call_log"; // user by phone

    public static final String M_STG_MEM = "m_stg_mem"; // group

    public static final String M_SINGLE_MSG = "m_single_msg"; // user by message

    public static final String M_GROUP_MSG = "m_group_msg"; // group by message

    public static final String M_NOT_FRIEND = "m_not_friend";

    public static final String M_UNJOIN_FRIEND = "m_unjoin_friend";

    public static final String M_JOINED_GROUP = "m_joined_group";

    public static final String M_IS_FRIEND = "friend";
    /**
     * Twenty is above the highest TYPE_ code, 16, so every listed code fits below this bound.
     */
    public static final int MAX_TYPE_COUNT = 20;

    // type
    private int type = -1;

    // name
    private String name = "";

    // count
    private int count;

    // display name
    private String displayName;

    /**
     * A row built this way has type -1, name "", count 0 and displayName null, so it matches no
     * TYPE_ code until setType is called.
     */
    public SearchResultModel() {
    }

    /**
     * Stores the four values exactly as given, with no checks, so null names or out-of-range types
     * pass through.
     */
    public SearchResultModel(int mType, String mName, int mCount, String dn) {
        type = mType;
        name = mName;
        count = mCount;
        displayName = dn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "SearchResultModel [type=" + type + ", name=" + name + ", count=" + count + ", displayName="
                + displayName + "]";
    }
}
