/*
 * Holds one enterprise account's descriptive data, discovery server address and file storage
 * settings, and converts it to and from a flat JSON string with fastjson. toJsonString writes each
 * field under the key constants declared at the top, and loadEnterpriseInfo reads the same keys
 * back, so a string produced by one can be fed to the other. Every field is public and mutable.
 * Only the ID is set by the constructor; the rest stay null, or 0 for the timestamp, until
 * assigned.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 企业账号类，用于组织和区分不同的企业对象
 */
public class EnterpriseInfo {
    /**
     * Key names shared by toJsonString and loadEnterpriseInfo; renaming one means strings written
     * under the old key no longer fill that field on load.
     */
    public static String JSON_ID_KEY = "id";
    public static String JSON_ENTERPRISE_NAME_KEY = "name";
    public static String JSON_ENTERPRISE_DESC_KEY = "desc";
    public static String JSON_ENTERPRISE_LOGO_URL_KEY = "logo_url";
    public static String JSON_ENTERPRISE_ISFIXEDWANIP_KEY = "is_fix";
    public static String JSON_DISCOVER_SERVER_IP_KEY = "ip";
    public static String JSON_DISCOVER_SERVER_PORT_KEY = "port";
    public static String JSON_TIMESTAMP_KEY = "time";
    public static String JSON_CLOUD_VENDOR_KEY = "cloud_vendor";
    public static String JSON_ACCESSKEY_KEY = "access_key";
    public static String JSON_SECRETKEY_KEY = "secret_key";
    public static String JSON_UPLOADURL_KEY = "upload_url";
    public static String JSON_DOWNLOADURLPREFIX_KEY = "download_prefix";
    public static String JSON_FILEBUCKETNAME_KEY = "file_bucket_name";
    public static String JSON_DUMPBUCKETNAME_KEY = "dump_bucket_name";

    public String enterpriseID;
    public String enterpriseName;
    public String enterpriseDescription;
    public String enterpriseLogoUrl;
    public String isFixedWanIP;
    public String discoverServerIP;
    public String discoverServerPort;
    public String cloudVendor;
    public String uploadUrl;
    public String downloadUrlPrefix;
    public String fileBucketName;
    /**
     * Written under the "time" key as a JSON number and read back with getLong.
     */
    public long chooseTimestamp;

    public EnterpriseInfo(String enterpriseID) {
        this.enterpriseID = enterpriseID;
    }

    /**
     * Builds a fresh JSONObject on each call, so the string reflects the field values at call
     * time, with the account fields and the storage fields in one flat object.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        json.put(JSON_ID_KEY,enterpriseID);
        json.put(JSON_ENTERPRISE_NAME_KEY,enterpriseName);
        json.put(JSON_ENTERPRISE_DESC_KEY,enterpriseDescription);
        json.put(JSON_ENTERPRISE_LOGO_URL_KEY,enterpriseLogoUrl);
        json.put(JSON_ENTERPRISE_ISFIXEDWANIP_KEY,isFixedWanIP);
        json.put(JSON_DISCOVER_SERVER_IP_KEY,discoverServerIP);
        json.put(JSON_DISCOVER_SERVER_PORT_KEY,discoverServerPort);
        json.put(JSON_TIMESTAMP_KEY, chooseTimestamp);
        json.put(JSON_CLOUD_VENDOR_KEY,cloudVendor);
        json.put(JSON_UPLOADURL_KEY,uploadUrl);
        json.put(JSON_DOWNLOADURLPREFIX_KEY,downloadUrlPrefix);
        json.put(JSON_FILEBUCKETNAME_KEY,fileBucketName);
        return json.toJSONString();
    }

    /**
     * Returns null when the text cannot be parsed, because the outer catch is reached before the
     * object is created. An exception after construction still returns the object, holding only
     * the fields set before it. The timestamp goes through getLong into a primitive long, so a
     * missing "time" key ends reading there and leaves the storage fields null.
     */
    public static EnterpriseInfo loadEnterpriseInfo(String json) {
        EnterpriseInfo enterpriseInfo = null;
        try {
            JSONObject enterObj = JSONObject.parseObject(json);
            String id = enterObj.getString(JSON_ID_KEY);
            enterpriseInfo = new EnterpriseInfo(id);
            enterpriseInfo.enterpriseName = enterObj.getString(JSON_ENTERPRISE_NAME_KEY);
            enterpriseInfo.enterpriseDescription = enterObj.getString(JSON_ENTERPRISE_DESC_KEY);
            enterpriseInfo.enterpriseLogoUrl = enterObj.getString(JSON_ENTERPRISE_LOGO_URL_KEY);
            enterpriseInfo.isFixedWanIP = enterObj.getString(JSON_ENTERPRISE_ISFIXEDWANIP_KEY);
            enterpriseInfo.discoverServerIP = enterObj.getString(JSON_DISCOVER_SERVER_IP_KEY);
            enterpriseInfo.discoverServerPort = enterObj.getString(JSON_DISCOVER_SERVER_PORT_KEY);
            enterpriseInfo.chooseTimestamp = enterObj.getLong(JSON_TIMESTAMP_KEY);
            // The storage fields sit in their own try, so a failure among them keeps the account
            // fields already read.
            try {
                enterpriseInfo.cloudVendor = enterObj.getString(JSON_CLOUD_VENDOR_KEY);
                enterpriseInfo.uploadUrl = enterObj.getString(JSON_UPLOADURL_KEY);
                enterpriseInfo.downloadUrlPrefix = enterObj.getString(JSON_DOWNLOADURLPREFIX_KEY);
                enterpriseInfo.fileBucketName = enterObj.getString(JSON_FILEBUCKETNAME_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enterpriseInfo;
    }

    @Override
    public String toString() {
        return "EnterpriseInfo{" +
                "enterpriseID='" + enterpriseID + '\'' +
                ", enterpriseName='" + enterpriseName + '\'' +
                ", enterpriseDescription='" + enterpriseDescription + '\'' +
                ", enterpriseLogoUrl='" + enterpriseLogoUrl + '\'' +
                ", isFixedWanIP='" + isFixedWanIP + '\'' +
                ", discoverServerIP='" + discoverServerIP + '\'' +
                ", discoverServerPort='" + discoverServerPort + '\'' +
                ", cloudVendor='" + cloudVendor + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", downloadUrlPrefix='" + downloadUrlPrefix + '\'' +
                ", fileBucketName='" + fileBucketName + '\'' +
                ", chooseTimestamp=" + chooseTimestamp +
                '}';
    }
}
