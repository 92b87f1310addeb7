/*
 * Finds the server configuration for the chosen enterprise in two steps. First it refreshes the
 * enterprise's record by asking an HTTPS enterprise-info endpoint by enterprise ID. Then it asks
 * that enterprise's discovery server for the server configuration. The blocking path stores the
 * parsed Server in the login config and returns 0 or -1, while the asynchronous path hands the
 * outcome to a caller-supplied AsyncHttpResponseHandler. Both paths read mCurrentEnterpriseInfo,
 * which is loaded from AppConfigManager when the instance is built and replaced only through
 * chooseEnterprise. In debug builds, a JSON file under the app's root path can supply the server
 * config instead.
 */
package com.view.asim.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.model.AKeyChatSecureSocketFactory;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.Server;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.StringUtil;

import java.io.File;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 企业服务器管理类
 */
public class EnterpriseManager {
    /**
     * Status code given to onFailure when no enterprise is chosen or when refreshing its record
     * throws; it is 60 * 1024 + 1.
     */
    public static int HAS_NOT_CHOOSE_ENTERPRISE = 1024 * 60 + 1;


    private String TAG = "EnterpriseManager";
    /**
     * Cleared by chooseEnterprise whenever a new record is accepted; otherwise it changes only
     * through setLicenseExpire.
     */
    private boolean isLicenseExpire = false;
    //定义默认从哪个IP去获取选择的企业的服务器配置信息，默认使用公有云提供的服务地址
    private String DEFAULT_IP = "enterprise.example";
    /**
     * Port of the enterprise-info endpoint; queryEnterpriseInfoByID pairs it with DEFAULT_IP or
     * with a host stored in shared preferences.
     */
    private String DEFAULT_HTTPS_PORT = "30149";
    private String QUERY_ENTRERPRISE_INFO_URL_POSTFIX = "/app/getenterpriseserverinfo";
    /**
     * Query-string parameter that carries the enterprise ID in the info request.
     */
    private String ENTERPRISE_SERVER_ID = "enterpriseserverid";
    /**
     * The keys from here down name fields of the enterprise-info JSON reply, which
     * parseEnterpriseInfo copies into EnterpriseInfo.
     */
    private String DESCRIPTION_KEY = "description";
    private String DISCOVER_SERVER_IP_KEY = "discoverserver_ip";
    private String DISCOVER_SERVER__PORT_KEY = "discoverserver_port";
    private String IS_FIXED_WAN_IP_KEY = "is_fixed_wan_ip";
    private String LOGO_KEY = "logo";
    private String NAME_KEY = "name";
    private String CLOUD_VENDOR = "cloud_vendor";
    private String UPLOAD_URL_KEY = "upload_url";
    private String DOWNLOAD_URL_PREFIX_KEY = "download_url_prefix";
    private String FILE_BUCKET_NAME_KEY = "file_bucket_name";
    private String RETURN_CODE_KEY = "return_code";
    private String ENTERPRISE_ID_KEY = "enterprise_id";
    private Context mCntx;
    /**
     * The enterprise whose discovery server is asked; while it is null, both resolve methods fail
     * at once.
     */
    private EnterpriseInfo mCurrentEnterpriseInfo;

    /**
     * Runs on the first getInstance call and seeds the current enterprise from AppConfigManager's
     * enterprise config, so an earlier choice is reused without a new lookup.
     */
    private EnterpriseManager() {
        mCntx = ApplicationContext.get();
        mCurrentEnterpriseInfo = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
    }

    /**
     * Holder class: class initialisation creates INSTANCE the first time getInstance touches
     * Loader.
     */
    private static class Loader {

        private static EnterpriseManager INSTANCE = new EnterpriseManager();
    }

    public EnterpriseInfo getmCurrentEnterpriseInfo() {
        return mCurrentEnterpriseInfo;
    }

    public static EnterpriseManager getInstance() {
        return Loader.INSTANCE;
    }

    /**
     * 解析企业服务器配置，成功返回0，失败返回-1
     */
    public int syncResolveEnterpriseServer(boolean forceQuery) {
        // Does its network I/O on the calling thread. srv stays null unless the debug file or the
        // discovery server gives a parseable Server. The one-pass do/while(false) lets either
        // source break out to the shared store-and-return step.
        Server srv = null;

        do {
            //优先使用调试配置
            File tmpFile = new File(Constant.SDCARD_ROOT_PATH + FileUtil.getAppRootPath()
                    + "/get_asim_enterprise_server.json");
            // The debug file is read on every call, before the enterprise is checked.
            String str = FileUtil.readFile(tmpFile).trim();
            // The debug file wins only in a debug build; in other builds its contents are ignored
            // and the network path runs.
            if (str != null && str.length() > 0 && AppConfigManager.getInstance().isDebugBuild()) {
                srv = Server.loads(str);
                Log.i(TAG, "resolv server info from static debug file succ(" + srv + ")");
                break;
            }

            StringBuilder reportRsvPathBuilder = new StringBuilder();
            // Without a chosen enterprise there is no ID to refresh and no discovery address, so
            // resolution fails with -1.
            if (mCurrentEnterpriseInfo == null) {
                return -1;
            }
            String enterpriseID = mCurrentEnterpriseInfo.enterpriseID;
            try {
                // A null reply or a non-zero return_code gives a null EnterpriseInfo, which
                // chooseEnterprise ignores, so the previously stored discovery address is used;
                // only an exception ends the call with -1.
                JSONObject jsonObject = queryEnterpriseInfoByID(enterpriseID);
                EnterpriseInfo enterpriseInfo = parseEnterpriseInfo(jsonObject, enterpriseID);
                chooseEnterprise(enterpriseInfo);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            reportRsvPathBuilder.append("https://");
            reportRsvPathBuilder.append(mCurrentEnterpriseInfo.discoverServerIP);
            reportRsvPathBuilder.append(":");
            reportRsvPathBuilder.append(mCurrentEnterpriseInfo.discoverServerPort);
            reportRsvPathBuilder.append("/app/get_server_https");

            // The array holds one URL, so the loop makes a single attempt.
            String[] resolvApiUrls = {reportRsvPathBuilder.toString()};
            byte[] buf = null;
            for (String url : resolvApiUrls) {
                buf = HttpURLTools.getBytesFromHttpsUrl(url, 2000);
                if (buf == null) {
                    Log.i(TAG, "resolv server from enterprise discovery server failed(" + url + ")");
                    // A failed fetch also clears the stored server config, so the caller gets -1
                    // with no server left configured.
                    AppConfigManager.getInstance().clearServerConfig();
                } else {
                    String resultJson = new String(buf);
                    // Unparseable JSON leaves srv null, so the method returns -1 without clearing
                    // the config.
                    srv = Server.loads(resultJson);
                    if (srv != null) {
                        Log.i(TAG, "resolv server info from discovery server(" + url + ") succ(" + srv + ")");
                        break;
                    } else {
                        Log.e(TAG, "parse server info from discovery server(" + url + ") failed(" + resultJson + ")");
                    }
                }
            }

        } while (false);
        // The login config's server is overwritten only on a successful resolution.
        if (srv != null) {
            AppConfigManager.getInstance().getmLoginCfg().setServer(srv);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * The enterprise record is refreshed on the calling thread, but the discovery request goes
     * through AsyncHttpClient and its outcome reaches asyncHandler later. Failures found before
     * that request are reported to asyncHandler straight away.
     */
    public void asyncResolveEnterpriseServer(AsyncHttpResponseHandler asyncHandler) {
        //优先使用调试配置
        File tmpFile = new File(Constant.SDCARD_ROOT_PATH + FileUtil.getAppRootPath()
                + "/get_asim_enterprise_server.json");
        // Read before the enterprise check, but used only inside the debug branch below.
        String str = FileUtil.readFile(tmpFile).trim();

        StringBuilder reportRsvPathBuilder = new StringBuilder();
        // With no chosen enterprise, the handler gets HAS_NOT_CHOOSE_ENTERPRISE and no request is
        // made.
        if (mCurrentEnterpriseInfo != null) {
            reportRsvPathBuilder.append("https://");
            Log.i(TAG, "before parse enterprise server address:" + mCurrentEnterpriseInfo.toJsonString());
            if ("true".equalsIgnoreCase(mCurrentEnterpriseInfo.isFixedWanIP)) {
            } else {
            }
            String enterpriseID = mCurrentEnterpriseInfo.enterpriseID;
            try {
                JSONObject jsonObject = queryEnterpriseInfoByID(enterpriseID);
                EnterpriseInfo enterpriseInfo = parseEnterpriseInfo(jsonObject, enterpriseID);
                // Same refresh as the blocking path: a null parse result keeps the old record, and
                // an exception is reported as HAS_NOT_CHOOSE_ENTERPRISE.
                chooseEnterprise(enterpriseInfo);
            } catch (Exception e) {
                e.printStackTrace();
                asyncHandler.onFailure(HAS_NOT_CHOOSE_ENTERPRISE, null, (byte[]) null, null);
                return;
            }
            Log.i(TAG, "after parse enterprise server address:" + mCurrentEnterpriseInfo.toJsonString());
            reportRsvPathBuilder.append(mCurrentEnterpriseInfo.discoverServerIP);
            reportRsvPathBuilder.append(":");
            reportRsvPathBuilder.append(mCurrentEnterpriseInfo.discoverServerPort);
            reportRsvPathBuilder.append("/app/get_server_https");

            String[] resolvApiUrls = {reportRsvPathBuilder.toString()};
            byte[] buf = null;
            // In a debug build with a debug file, the discovery URL is still fetched as a
            // reachability probe. Only if it answers are the file's bytes passed to onSuccess in
            // place of the server's reply.
            if (str != null && str.length() > 0 && AppConfigManager.getInstance().isDebugBuild()) {

                Server srv = Server.loads(str);
                // failTCount returns after a second failure when several URLs are listed; with one
                // URL, a failed probe calls onFailure once and the check after the loop returns.
                int failTCount = 0;             //出现网络错误的次数
                for (String url : resolvApiUrls) {
                    buf = HttpURLTools.getBytesFromHttpsUrl(url, 5000);
                    if (buf == null || buf.length <= 0) {
                        Log.w(TAG, "here we think network is unvaliable:" + url);
                        asyncHandler.onFailure(-1, null, buf, new Throwable());
                        //再次失败则直接返回
                        if (failTCount > 0)
                            return;
                        failTCount++;
                    } else {
                        break;
                    }
                }
                if (buf == null || buf.length <= 0)
                    return;
                // The parsed srv is only logged; the handler receives the raw file text, not srv.
                asyncHandler.onSuccess(7, new Header[0], str.getBytes());
                Log.i(TAG, "resolv server info from static debug file succ(" + srv + ")");
                return;
            }
            //以https方式通过httpClient请求服务器配置
            for (String url : resolvApiUrls) {
                Log.i(TAG, "resolve config url from http:" + url);
                try {
                    SSLSocketFactory sslFactory = null;
                    // The socket factory depends on AkeyChatUtils.isNeedVerifyCertificate():
                    // either a factory built for this URL, or MySSLSocketFactory over a freshly
                    // loaded empty key store with ALLOW_ALL_HOSTNAME_VERIFIER.
                    if (AkeyChatUtils.isNeedVerifyCertificate()) {
                        sslFactory = AKeyChatSecureSocketFactory.getFixedSocketFactory(new URL(url));
                    } else {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        sslFactory = new MySSLSocketFactory(trustStore);
                        sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                    }
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 5 * 1000);
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");
                    // The registry binds the https scheme to the chosen factory; the discovery URL
                    // names its own port, so 443 is only the scheme default.
                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https",
                            sslFactory, 443));
                    AsyncHttpClient httpClient = new AsyncHttpClient(registry);
                    //设置超时时间和重试次数
                    httpClient.setMaxRetriesAndTimeout(2, 5000);
                    // Returns at once; success or failure arrives on asyncHandler after up to 2
                    // retries with a 5000 ms timeout, so this loop does not wait for the reply.
                    httpClient.get(url, asyncHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Setup errors (key store, socket factory, URL) are reported with status -1
                    // and the exception.
                    asyncHandler.onFailure(-1, null, (byte[]) null, e);
                }
            }
        } else {
            asyncHandler.onFailure(HAS_NOT_CHOOSE_ENTERPRISE, null, (byte[]) null, null);
        }
    }

    /**
     * 根据企业ID向企业信息服务器查询企业信息
     */
    public JSONObject queryEnterpriseInfoByID(String id) {
        // Stays empty when the fetch returns null, so a missing reply ends as a null result, not
        // as stale data.
        String resultJson = "";
        StringBuilder reportRsvPathBuilder = new StringBuilder();
        reportRsvPathBuilder.append("https://");
        SharedPreferences sp = mCntx.getSharedPreferences("enterprise_config",
                Context.MODE_PRIVATE);
        String wrapIP = sp.getString("enterpriser_ip_key", null);
        if (StringUtil.isEmptyString(wrapIP)) {
            reportRsvPathBuilder.append(DEFAULT_IP);
        } else {
            reportRsvPathBuilder.append(wrapIP);
        }
        reportRsvPathBuilder.append(":");
        reportRsvPathBuilder.append(DEFAULT_HTTPS_PORT);
        reportRsvPathBuilder.append(QUERY_ENTRERPRISE_INFO_URL_POSTFIX);
        reportRsvPathBuilder.append("?");
        reportRsvPathBuilder.append(ENTERPRISE_SERVER_ID);
        reportRsvPathBuilder.append("=");
        reportRsvPathBuilder.append(id);
        Log.i(TAG, "query enterprise info:" + reportRsvPathBuilder.toString());
        byte[] resultBuf = HttpURLTools.getBytesFromHttpsUrl(reportRsvPathBuilder.toString(), 5000);
        if (resultBuf != null) {
            resultJson = new String(resultBuf);
        }
        Log.i(TAG, "query enterprise info result:" + resultJson);
        JSONObject queryReusltObj = null;
        // Malformed JSON is logged and gives null, so callers see null for both network and parse
        // failures.
        try {
            queryReusltObj = JSONObject.parseObject(resultJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryReusltObj;
    }

    /**
     * Builds an EnterpriseInfo only when return_code is the string "0". A null object, any other
     * code, or an exception while reading gives null. Fields missing from the reply stay null:
     * {"return_code":"0","name":"A"} with id "5" gives enterpriseID "5", name "A", and nothing
     * else.
     */
    public EnterpriseInfo parseEnterpriseInfo(JSONObject jsonObject, String id) {
        EnterpriseInfo enterpriseInfo = null;
        try {
            if (jsonObject == null) {
                Log.w(TAG, "info obj is null");
                return enterpriseInfo;
            }
            String returnCode = jsonObject.getString("return_code");
            if ("0".equals(returnCode)) {
                Log.i(TAG, "query json result:" + jsonObject.toString());
                String queryID = jsonObject.getString(ENTERPRISE_ID_KEY);
                // The server's enterprise_id wins; the requested id is used when the reply's value
                // is missing or empty.
                if (TextUtils.isEmpty(queryID)) {
                    queryID = id;
                }
                enterpriseInfo = new EnterpriseInfo(queryID);
                String isFixedWanIP = jsonObject.getString(IS_FIXED_WAN_IP_KEY);
                enterpriseInfo.isFixedWanIP = isFixedWanIP;
                String name = jsonObject.getString(NAME_KEY);
                enterpriseInfo.enterpriseName = name;
                String discoverServerIP = jsonObject.getString(DISCOVER_SERVER_IP_KEY);
                enterpriseInfo.discoverServerIP = discoverServerIP;
                String discoverServerPort = jsonObject.getString(DISCOVER_SERVER__PORT_KEY);
                enterpriseInfo.discoverServerPort = discoverServerPort;
                String enterpriseLogoUrl = jsonObject.getString(LOGO_KEY);
                enterpriseInfo.enterpriseLogoUrl = enterpriseLogoUrl;
                String enterpriseDescription = jsonObject.getString(DESCRIPTION_KEY);
                enterpriseInfo.enterpriseDescription = enterpriseDescription;
                String cloudVendor = jsonObject.getString(CLOUD_VENDOR);
                enterpriseInfo.cloudVendor = cloudVendor;
                String uploadUrl = jsonObject.getString(UPLOAD_URL_KEY);
                enterpriseInfo.uploadUrl = uploadUrl;
                String downloadUrlPrefix = jsonObject.getString(DOWNLOAD_URL_PREFIX_KEY);
                enterpriseInfo.downloadUrlPrefix = downloadUrlPrefix;
                String fileBucketName = jsonObject.getString(FILE_BUCKET_NAME_KEY);
                enterpriseInfo.fileBucketName = fileBucketName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "parse info is:" + enterpriseInfo);
        return enterpriseInfo;
    }

    /**
     * Makes a non-null record current: it stamps chooseTimestamp with the current time, resets the
     * license-expiry flag and hands the record to AppConfigManager.chooseOneEnterprise. A null
     * argument changes none of this, and both resolve methods rely on that when a lookup finds
     * nothing.
     */
    public void chooseEnterprise(EnterpriseInfo currentEnterpriseInfo) {
        if (currentEnterpriseInfo == null) {
            Log.w(TAG, "current info is null do not choose ,use old ");
            return;
        }

        mCurrentEnterpriseInfo = currentEnterpriseInfo;
        mCurrentEnterpriseInfo.chooseTimestamp = System.currentTimeMillis();
        isLicenseExpire = false;
        AppConfigManager.getInstance().chooseOneEnterprise(currentEnterpriseInfo);
    }

    public boolean isLicenseExpire() {
        return isLicenseExpire;
    }

    public void setLicenseExpire(boolean licenseExpire) {
        isLicenseExpire = licenseExpire;
    }
}
