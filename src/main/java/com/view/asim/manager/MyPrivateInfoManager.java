/*
 * Stores per-user flags and settings as text key/value rows in the my_private_info table, keyed by
 * my_private_info_type with the value in my_private_info_typevalue. Each setter upserts: it checks
 * whether the key exists and then updates or inserts. The boolean switches with an in-memory
 * counterpart are also pushed into AppConfigManager, so that copy follows the database. Readers
 * query the same table through DataBaseHelper.queryForObject. The helper comes from initDbhelper
 * or, if that has not run, from DataBaseHelper.getDataBaseHelper().
 */
package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;

public class MyPrivateInfoManager {
    private static final String TAG = "MyPrivateInfoManager";
    static class Loader {
        static final MyPrivateInfoManager INSTANCE = new MyPrivateInfoManager();
    }

    public static MyPrivateInfoManager getInstance() {
        return Loader.INSTANCE;
    }
    // db
    private static DataBaseHelper mDBHelper = null;
    public void initDbhelper(DataBaseHelper dbhelper) {
        mDBHelper = dbhelper;
    }
    private DataBaseHelper getDBHelper() {
        if (mDBHelper == null) {
            (new Exception("dbhelper is null get again")).printStackTrace();
            mDBHelper = DataBaseHelper.getDataBaseHelper();
        }

        return mDBHelper;
    }
    public long insert(String table, ContentValues values) {
        return getDBHelper().insert(table, values);
    }
    public int update(String table, ContentValues values, String whereClause,
                           String[] whereArgs) {
        return getDBHelper().update(table, values, whereClause, whereArgs);
    }
    /**
     * 检测数据库中是否存在type对应的标记位
     */
    public boolean isExitsByName(String type){
        return getDBHelper().isExistsByField("my_private_info",
                "my_private_info_type", type);
    }
    /**
     * 根据type获取标记位，如果标记位为空则添加到数据库。
     */
    public boolean getPrivacySwitch(String recordType){
        // Only the exact strings "true" and "false" are recognised. A missing row or any other
        // value takes a default, which is written back through setPrivacySwitch, so the first read
        // both stores the default and pushes it to AppConfigManager.
        boolean ret = true;
        String isChecked = getDBHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor resultSet, int index) {
                String isCheckedS = resultSet.getString(resultSet.getColumnIndex("my_private_info_typevalue"));
                Log.d(TAG,"string :" + isCheckedS );
                return isCheckedS;
            }
        }, "select * from my_private_info where my_private_info_type=?" , new String[]{recordType});
        Log.d(TAG,"result :" + isChecked);
        if("true".equals(isChecked)){
            ret = true;
        }else if("false".equals(isChecked)){
            ret = false;
        }else{
            // Defaults are off for autoScanABKey and touch_id, off for public_switch when the app
            // type is 1, and on for every other key; a first read of pushsoundswitch stores "true"
            // and returns true.
            if("autoScanABKey".equals(recordType) || "touch_id".equals(recordType)){
                ret = false;
                setPrivacySwitch(false, recordType);
            }else if(AppConfigManager.getAppType() == 1
                    && "public_switch".equals(recordType)){//appType为1时public_switch默认关闭
                ret = false;
                setPrivacySwitch(false, recordType);
            }else{
                ret = true;
                setPrivacySwitch(true, recordType);
            }
        }
        return ret;
    }

    /**
     * 设置标记位对应的值为switchType
     */
    public void setPrivacySwitch(boolean switchType, String recordType){
        // Values are kept as text, so switchType + "" gives "true" or "false", the only strings
        // getPrivacySwitch parses.
        ContentValues cv = new ContentValues();
        cv.put("my_private_info_type", recordType);
        cv.put("my_private_info_typevalue", switchType+"");
        // Updates the row when one exists for the key, otherwise inserts a new one.
        if(isExitsByName(recordType)){
            update("my_private_info", cv,
                    "my_private_info_type=?", new String[]{recordType});
        }else{
            insert("my_private_info",cv);
        }
        // Keys with an AppConfigManager counterpart are pushed there after the write; other keys
        // are only stored.
        if("sendRecvReadReceipts".equals(recordType)){//是否发送已读回执
            AppConfigManager.getInstance().setPrivacyRecvAndReadSwitch(switchType);
            Log.d(TAG,"PrivacyRecvAndReadSwitch :" + AppConfigManager.getInstance()
                    .getPrivacyRecvAndReadSwitch());
        }else if("sendDestroyReceipts".equals(recordType)){//是否发送销毁回执
            AppConfigManager.getInstance().setPrivacyDestroySwitch(switchType);
            Log.d(TAG,"PrivacyDestroySwitch :" + AppConfigManager.getInstance()
                    .getPrivacyDestroySwitch());
        }else if("showReceiptsLabel".equals(recordType)){
            AppConfigManager.getInstance().setPrivacyShowSwitch(switchType);
            Log.d(TAG,"PrivacyShowSwitch :" + AppConfigManager.getInstance().getPrivacyShowSwitch
                    ());
        }else if("phonesearch".equals(recordType)){//是否允许电话搜索
            AppConfigManager.getInstance().setPrivacySearchPhoneNum(switchType);
            Log.d(TAG,"PrivacySearchPhoneNum :" + AppConfigManager.getInstance().getSearchPhoneNum());
        }else if("akeyidsearch".equals(recordType)){//是否允许AKEYID搜索
            AppConfigManager.getInstance().setPrivacySearchAsimId(switchType);
            Log.d(TAG,"PrivacySearchAsimId :" + AppConfigManager.getInstance().getSearchAsimId());
        }else if("pushsoundswitch".equals(recordType)){//新消息通知声音
            AppConfigManager.getInstance().setPrivacyMessageNoticeVoice(switchType);
            Log.d(TAG,"PrivacyMessageNoticeVoice :" + AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        }else if("securityModeAutoClose".equals(recordType)){//退出安全模式是否自动关闭
            AppConfigManager.getInstance().setSecurityAutoClose(switchType);
            Log.d(TAG,"SecurityAutoClose :" + AppConfigManager.getInstance().isSecurityAutoClose());
        }else if("public_switch".equals(recordType)){
            AppConfigManager.getInstance().setPublicSwitch(switchType);
        }
    }

    /**
     * 设置锁模式
     */
    public void setLockMode(int mode) {
        // Upserted under appLock as an integer value; getLockMode reads it back as text and parses
        // it.
        ContentValues cv = new ContentValues();
        String type = "appLock";
        cv.put("my_private_info_type", type);
        cv.put("my_private_info_typevalue", mode);
        if(isExitsByName(type)){
            update("my_private_info", cv,
                    "my_private_info_type=?", new String[]{type});
        }else{
            insert("my_private_info",cv);
        }

    }

    /**
     * 设置密码界面是否隐藏安全模式开关
     */
    public void setSecModeSwitchHidden(boolean open) {
        // Upserted under secModeSwitchHidden as the text "true" or "false".
        ContentValues cv = new ContentValues();
        String type = "secModeSwitchHidden";
        cv.put("my_private_info_typevalue", open+"");
        cv.put("my_private_info_type", type);

        if(isExitsByName(type)){
            update("my_private_info", cv,
                    "my_private_info_type=?", new String[]{type});
        }else{
            insert("my_private_info",cv);
        }
    }



   public int getLockMode(){
       // 3 is returned when no appLock row exists or its value is not an integer, because parseInt
       // throws on null or non-numeric text.
       int iRet = 3;
       String ret = getDBHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor resultSet, int index) {
                String typeValue = resultSet.getString(resultSet.getColumnIndex("my_private_info_typevalue"));
                Log.d(TAG,"string :" + typeValue );
                return typeValue;
            }
        }, "select * from my_private_info where my_private_info_type=?" , new String[]{"appLock"});
       Log.d(TAG,"result :" + ret);
       try {
           iRet = Integer.parseInt(ret);
       }catch (Exception e){
        //解析失败时返回默认值3
       }
       return iRet;
    }

    /**
     * 获取密码解锁字符串
     */
    public String getPatternUnlockCode(){

        // Logs only whether a value was found, never the value; with no matching row it returns
        // whatever queryForObject yields.
        String type = "appLockPattern";
        String ret = getDBHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor resultSet, int index) {
                String typeValue = resultSet.getString(resultSet.getColumnIndex("my_private_info_typevalue"));
                Log.d(TAG,"string found:" + (typeValue != null));
                return typeValue;
            }
        }, "select * from my_private_info where my_private_info_type=?" , new String[]{type});
        Log.d(TAG,"result found:" + (ret != null));
        return ret;
    }
    /**
     * 设置解锁密码
     */
    public void setPatternUnlockCode(String pattern){
        // Upserted under appLockPattern, the key getPatternUnlockCode reads.
        ContentValues cv = new ContentValues();
        String type = "appLockPattern";
        cv.put("my_private_info_type", type);
        cv.put("my_private_info_typevalue", pattern);
        if(isExitsByName(type)){
            update("my_private_info", cv,
                    "my_private_info_type=?", new String[]{type});
        }else{
            insert("my_private_info",cv);
        }
    }
    /**
     * Upserts the phone under securityphone and logs the result of the write. It also sets the
     * phone on the current user from ContacterManager, so the user object matches the table.
     */
    public void setSecurityPhone(String phone){
        ContentValues cv = new ContentValues();
        String type = "securityphone";
        cv.put("my_private_info_type", type);
        cv.put("my_private_info_typevalue", phone);
        long ret = 0;
        if(isExitsByName(type)){
            ret = update("my_private_info", cv,
                    "my_private_info_type=?", new String[]{type});
            Log.i(TAG,"update security phone:" + phone + ",ret:" + ret);

        }else{
            ret = insert("my_private_info",cv);
            Log.i(TAG,"insert security phone:" + phone + ",ret:" + ret);
        }
        ContacterManager.getInstance().getUserMe().setSecurityPhone(phone);
    }
    /**
     * Reads the securityphone row without logging; with no row, the result is whatever
     * queryForObject returns.
     */
    public String getSecurityPhone(){

        String type = "securityphone";
        return getDBHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor resultSet, int index) {
                return resultSet.getString(resultSet.getColumnIndex("my_private_info_typevalue"));
            }
        }, "select * from my_private_info where my_private_info_type=?" , new String[]{type});
    }


}
