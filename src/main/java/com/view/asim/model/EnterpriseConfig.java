/*
 * Holds the known enterprise entries keyed by enterprise ID and tracks which one is current.
 * loadEnterprise parses each string value of a map with EnterpriseInfo.loadEnterpriseInfo, stores
 * the valid entries and makes the one with the largest chooseTimestamp current.
 * addOneEnterpriseInfo changes only the map, and setCurrentEnterprise changes only the current
 * choice. The map is created lazily, so getmEnterpriseMap returns null until loadEnterprise
 * receives a non-null map or addOneEnterpriseInfo runs.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnterpriseConfig {
    private String TAG = "EnterpriseConfig";
     
    

    public EnterpriseInfo getmCurrentEnterpriseInfo() {
        return mCurrentEnterpriseInfo;
    }
    public ConcurrentHashMap<String, EnterpriseInfo> getmEnterpriseMap() {
        return mEnterpriseMap;
    }

    // 以所有enterprise中最近选择的为准，未设置默认选中为准
    private EnterpriseInfo mCurrentEnterpriseInfo;
    
    private ConcurrentHashMap<String, EnterpriseInfo> mEnterpriseMap;
    
    public void loadEnterprise(Map<String,String> enterprises){
        if (null == enterprises) {
            Log.w(TAG , "enterprises is null" );
        }else{
            // Repeated loads merge into the existing map instead of replacing it.
            if (null == mEnterpriseMap) {
                mEnterpriseMap = new ConcurrentHashMap<String, EnterpriseInfo>();
            }
            
            Iterator<String> itr = enterprises.keySet().iterator();
            while(null != itr && itr.hasNext()){
                String enterpriseID = itr.next();
                String enterpriseStrInfo = enterprises.get(enterpriseID);
                EnterpriseInfo enterpriseInfo = EnterpriseInfo.loadEnterpriseInfo(enterpriseStrInfo);
                if(null != enterpriseInfo){
                    // The strict comparison keeps the first entry when timestamps tie. For
                    // example, timestamps 100 and 250 make the 250 entry current. A current entry
                    // set before this load is replaced only by a newer timestamp.
                    if (null == mCurrentEnterpriseInfo) {
                        mCurrentEnterpriseInfo = enterpriseInfo;
                    }else if(mCurrentEnterpriseInfo.chooseTimestamp < enterpriseInfo.chooseTimestamp){
                        mCurrentEnterpriseInfo = enterpriseInfo;
                    }
                    // Entries are keyed by the parsed enterpriseID rather than the incoming map
                    // key, so a later entry with the same ID overwrites the earlier one.
                    mEnterpriseMap.put(enterpriseInfo.enterpriseID, enterpriseInfo);
                    Log.i(TAG , "load enterprise:"+enterpriseInfo.toString());
                }else{
                    Log.w(TAG , "invalid enterprise info:"+enterpriseStrInfo);
                }
            }
            
        }
    }
    
    
    /**
     * Does not change the current enterprise, even when the added entry has a newer
     * chooseTimestamp.
     */
    public void addOneEnterpriseInfo(EnterpriseInfo enterpriseInfo){
        if (null == mEnterpriseMap) {
            mEnterpriseMap = new ConcurrentHashMap<String, EnterpriseInfo>();
        }
        mEnterpriseMap.put(enterpriseInfo.enterpriseID, enterpriseInfo);
    }
    
    /**
     * A null argument is ignored, and the entry passed in is not added to the map.
     */
    public void setCurrentEnterprise(EnterpriseInfo enterpriseInfo){
        if (null != enterpriseInfo) {
            mCurrentEnterpriseInfo = enterpriseInfo;
        }else{
            Log.w(TAG , "your info is null set cancel");
        }
    }
}
