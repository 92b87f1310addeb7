/*
 * Names the SQLite table and columns for stored stranger users and holds the statement that
 * creates the table, so queries and schema stay in step through these constants.
 */
package com.view.asim.model;

public class StrangerUserTable {
    public static final String STRANGER_TABLE_NAME = "strangers";

    public static final String STRANGER_ID = "_id";
    public static final String STRANGER_NAME = "stg_name";
    public static final String STRANGER_NICK_NAME = "stg_nick_name";
    public static final String STRANGER_REMARK = "stg_remark";
    public static final String STRANGER_GENDER = "stg_gender";
    public static final String STRANGER_LOCATION = "stg_location";
    public static final String STRANGER_NAME_PY = "stg_name_py";
    public static final String STRANGER_NAME_INITIAL = "stg_name_initial";
    public static final String STRANGER_SORT_LETTER = "stg_sort_letter";
    public static final String STRANGER_NAME_CODE = "stg_name_code";
    public static final String STRANGER_ORIGINAL_AVATAR_URL = "stg_org_avt_url";
    public static final String STRANGER_THUMB_URL = "stg_thumb_url";


    /**
     * IF NOT EXISTS lets this run on every open without error. stg_name is unique, so a second row
     * with the same name fails to insert. stg_nick_name must not be null, and _id is assigned
     * automatically.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + STRANGER_TABLE_NAME + " (" +
            STRANGER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            STRANGER_NAME + " TEXT unique," +
            STRANGER_NICK_NAME + " TEXT NOT NULL," +
            STRANGER_REMARK + " TEXT," +
            STRANGER_GENDER + " TEXT," +
            STRANGER_LOCATION + " TEXT," +
            STRANGER_NAME_PY+ " TEXT," +
            STRANGER_NAME_INITIAL + " TEXT," +
            STRANGER_SORT_LETTER + " TEXT," +
            STRANGER_NAME_CODE + " TEXT," +
            STRANGER_ORIGINAL_AVATAR_URL + " TEXT," +
            STRANGER_THUMB_URL + " TEXT);";

}
