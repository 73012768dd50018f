/*
 * Hosts the app's web front end in an Android activity. It feeds that page device details,
 * location, adverts and push data, and reports news reading records to a server. onCreate calls
 * initOther, which builds a handler for messages to the page, collects device details into the
 * static mobileData map, starts location if permission is already granted and requests adverts.
 * Downloaded advert images reach the page through handler message 100, and push payloads reach it
 * through message 2 once onAppStart has obtained the first page's webview. startParam and endParam
 * bracket the reading of one article in shared static state, and endParam encrypts, signs and
 * posts the record through postData. Location fixes fill mobileData and, while isWeb is set, are
 * also passed to the page's getPosition function.
 */
package com.nornevan.chengmainews.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nornevan.chengmainews.R;
import com.nornevan.chengmainews.util.DesUtil;
import com.nornevan.chengmainews.util.DownloadAdvert;
import com.nornevan.chengmainews.util.MD5Util;
import com.nornevan.chengmainews.util.ThreadManager;
import com.nornevan.chengmainews.util.UploadApk;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.internal.sdk.SDK;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyPandoraEntryActivity extends PandoraEntryActivity implements AMapLocationListener {
    /**
     * Device details gathered once in initOther and copied into mobileData so the static reporting
     * methods can read them without an instance.
     */
    private String deviceModel = "";
    private String osName = "android";
    private String osVersion = "";
    private String lang = "";
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Encryption key read from a string resource; it is used both to encrypt json_data and as part
     * of the token hash.
     */
    private String key = "";
    private String imei = "";
    private String vrNewsId = null;
    /**
     * Static request parameters for the reading-record post. They are reused on every call, so
     * endParam passes postData a copy.
     */
    private static Map<String, String> param = new HashMap<>();
    /**
     * Id of the article whose reading record is open. It is non-null only between startParam and
     * endParam, and onPause and onResume only record timestamps while it is set.
     */
    private static String newsId = null;
    private static Long startTime = 0L;
    private static Long endTime = 0L;
    /**
     * One Volley queue shared by all requests and created on the first initOther. Static callers
     * such as postData rely on an activity having been created first.
     */
    private static RequestQueue queue;
    private static String url = "";
    // timestamps of leaving and returning to the app while an article is open
    private static List<Long> onPauseList = null;
    /**
     * Filled by onResume while an article is open; endParam pairs its entries by index with
     * onPauseList.
     */
    private static List<Long> onResumeList = null;
    private AMapLocationClient aMapLocationClient;
    private AMapLocationClientOption aMapLocationClientOption;
    /**
     * Shared key/value store of device and location details. The location entries are added later
     * by onLocationChanged, and endParam and onActivityResult copy only non-empty ones.
     */
    public static Map<String, String> mobileData = new HashMap<>();
    /**
     * Latest created instance, used by static code to reach resources, the webview and the
     * handler.
     */
    public static MyPandoraEntryActivity context = null;
    public WebView web;
    public Handler handler = null;
    private TelephonyManager telephonyManager;
    private static JSONObject data;
    private Intent intent = null;
    private String pushData = null;
    private SharedPreferences sharedPreferences = null;
    private SharedPreferences.Editor editor = null;
    /**
     * When true, the next successful location fix, or a refused location permission, is sent to
     * the page through upWebLocation and the flag is then cleared.
     */
    public Boolean isWeb = false;
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked before anything else is set up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Must run after the preferences editor exists, because the permission callbacks that
        // write imeiReq use it.
        initOther();
        UploadApk.getIns().uploadVersion(this);
    }
    @SuppressLint("JavascriptInterface")
    @Override
    public void onAppStart(final IApp app) {
        super.onAppStart(app);
        web = SDK.obatinFirstPage(app).obtainWebview();
        // A push payload delivered through the launch intent is forwarded only once the webview
        // exists. arg1 = 1 marks it as coming from launch, and it is sent after a 5000 ms delay.
        if (pushData != null && !pushData.isEmpty()) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = pushData;
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 5000);
        }
        try {
            // Computes the SHA-1 digest of the first signing certificate and logs it as uppercase
            // hex.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            byte[] b = MessageDigest.getInstance("SHA1").digest(sign.toByteArray());
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                String s = Integer.toHexString(b[i] & 0xFF).toUpperCase(Locale.US);
                // Pads single-digit bytes so each byte gives two characters, for example 0x0A
                // becomes "0A" rather than "A".
                if (s.length() == 1) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(s);
            }
            Log.e("", stringBuffer.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty arrays
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        // Only the first permission of the result is inspected, and each branch reacts to its own
        // permission.
        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                }, 500);
            }
        } else if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
            // Records that the phone-state permission has been asked for, whatever the user
            // answered.
            editor.putBoolean("imeiReq", true);
            editor.commit();
            ActivityCompat.requestPermissions(this, new String[]{
            }, 1);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // On grant, the device id is read again into the imei field. getDeviceId can
                    // throw, so the call is guarded.
                    imei = telephonyManager.getDeviceId();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting location starts the location client. Refusing it while the page is
                // waiting makes upWebLocation report type -1 with zero coordinates.
                initLocation();
            } else if (isWeb) {
                upWebLocation(0, 0, -1);
                isWeb = false;
            }
        } else if (permissions[0].equals(Manifest.permission.CAMERA)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission
                    .RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{
                }, 1);
            }
        }
    }
    @SuppressLint("MissingPermission")
    public void initOther() {
        intent = getIntent();
        pushData = intent.getStringExtra("pushData");
        // Handler on the activity's thread. Every evaluateJavascript call made through it
        // therefore runs on the thread that owns the webview.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100:
                        if (web != null && msg.obj != null && !msg.obj.toString().isEmpty()) {
                            // Message 100 carries the advert JSON built in requestAdvert, passed
                            // to webStartUpImg as an object literal.
                            web.evaluateJavascript("webStartUpImg(" + msg.obj.toString() + ")", null);
                        }
                        break;
                    case 500:
                        initLocation();
                        break;
                    case 2:
                        if (web != null && msg != null && msg.obj != null) {
                            Log.e("pushData", msg.obj.toString() + "");
                            String webString;
                            // toJsLiteral makes the payload a valid JavaScript argument. For
                            // example, a JSON object passes through unchanged, while plain text is
                            // quoted.
                            String pushArg = toJsLiteral(msg.obj.toString());
                            // The second argument to appPush tells the page where the push came
                            // from: 1 for a launch-intent payload from onAppStart, 2 for anything
                            // else.
                            if (msg.arg1 == 1) {
                                webString = "appPush(" + pushArg + ",1)";
                            } else {
                                webString = "appPush(" + pushArg + ",2)";
                            }
                            web.evaluateJavascript(webString, new ValueCallback<String>() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.e(MyPandoraEntryActivity.class.getSimpleName(), "推送调用前端方法 -> " + value);
                                }
                            });
                        }
                        break;
                }
            }
        };
        // The queue is static, so later instances reuse the first one instead of creating another.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        key = getString(R.string.des_key);
        // The pause and resume lists are replaced on each creation, which drops any timestamps
        // from an earlier instance.
        onPauseList = new ArrayList<>();
        onResumeList = new ArrayList<>();
        this.deviceModel = android.os.Build.MODEL;
        this.osVersion = android.os.Build.VERSION.RELEASE;
        // Built as language-country, for example "zh-CN" for a Chinese locale in China.
        lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        try {
            // Without phone-state permission, getDeviceId throws and imei stays empty. endParam
            // then skips posting, because u_cookie is empty.
            imei = telephonyManager.getDeviceId();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        int hasPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION);
        // Location starts here only if the permission is already granted. Otherwise it waits for
        // onRequestPermissionsResult or handler message 500.
        if (hasPermissionStatus == PackageManager.PERMISSION_GRANTED) {
            Log.e("", "有定位权限，开始定位");
            initLocation();
        } else {
            Log.e("", "无定位权限，不定位");
        }
        mobileData.put("", deviceModel);
        mobileData.put("", osVersion);
        mobileData.put("lang", lang);
        mobileData.put("", String.valueOf(screenWidth));
        mobileData.put("", String.valueOf(screenHeight));
        mobileData.put("", osName);
        // u_cookie carries the device id and is the value endParam checks before posting anything.
        mobileData.put("u_cookie", imei);
        mobileData.put("key", key);
        // Runs last, so the advert flow uses a queue that already exists.
        requestAdvert();
    }
    /**
     * Turns raw text into a JavaScript argument. If the whole text is one JSON object, array,
     * boolean or number, its JSON form is returned. Anything else is JSON-quoted, including text
     * with trailing characters, text that fails to parse, and plain strings. For example, {"a":1}
     * passes through, while 12 x is quoted as "12 x", because nextClean finds x after the number.
     */
    private static String toJsLiteral(String raw) {
        try {
            JSONTokener tokener = new JSONTokener(raw);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at the end of input, so this test rejects text that has
            // more after the first value.
            if (tokener.nextClean() == 0) {
                if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
                    return value.toString();
                }
                if (value instanceof Number) {
                    return JSONObject.numberToString((Number) value);
                }
            }
        } catch (JSONException ignored) {
        }
        return JSONObject.quote(raw);
    }
    // 高德定位
    public void initLocation() {
        // The previous client is destroyed first, so repeated calls leave only one client
        // delivering fixes to this listener.
        if (aMapLocationClient != null) {
            aMapLocationClient.onDestroy();
        }
        aMapLocationClient = new AMapLocationClient(getApplicationContext());
        //初始化定位参数
        aMapLocationClientOption = new AMapLocationClientOption();
        // Continuous updates every 10000 ms; they stop only once onLocationChanged has country,
        // province and city.
        aMapLocationClientOption.setInterval(10000);
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aMapLocationClientOption.setOnceLocation(false);
        //给定位客户端对象设置定位参数
        aMapLocationClient.setLocationOption(aMapLocationClientOption);
        //设置定位结果监听
        aMapLocationClient.setLocationListener(this);
        //启动定位
        aMapLocationClient.startLocation();
    }
    /**
     * 请求广告
     */
    public void requestAdvert() {
        JSONObject advertJson = new JSONObject();
        try {
            advertJson.put("appInfoId", context.getString(R.string.app_info_id));
            // The request asks for adsense id 1 for this app's info id, which is taken from
            // resources.
            advertJson.put("adsenseId", "1");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest advertRequest = new JsonObjectRequest(Request.Method.POST, "http://news-backend.example:9001/advert/selectAdvert", advertJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only an errorCode of "0" is processed. Any other reply, or a missing field,
                    // throws and ends up in the catch below.
                    if (response != null && response.getString("errorCode").equals("0")) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        // Image downloads run on the thread pool, away from the thread that
                        // delivers Volley responses.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                JSONArray data = new JSONArray();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        // Each advert is reduced to its link, residence time and
                                        // name before downloading its image. Items that fail to
                                        // parse are skipped, and so are items whose download
                                        // returns null.
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        JSONObject downloadAdJson = new JSONObject();
                                        downloadAdJson.put("action", obj.getString("advertUrl"));
                                        downloadAdJson.put("residenceTime", obj.getInt("residenceTime"));
                                        downloadAdJson.put("advertName", obj.getString("advertName"));
                                        JSONObject advertJson = DownloadAdvert.downloadAdvert(MyPandoraEntryActivity.context, downloadAdJson, obj.getString("imgPath"));
                                        if (advertJson != null) {
                                            data.put(advertJson);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    Message msg = Message.obtain();
                                    msg.what = 100;
                                    JSONObject obj = new JSONObject();
                                    obj.put("data", data);
                                    msg.obj = obj.toString();
                                    // Sends the collected adverts as {"data":[...]} to handler
                                    // message 100 after 7000 ms. The list is sent even when empty.
                                    handler.sendMessageDelayed(msg, 7000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JsonRequest", error.getMessage(), error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> mHeaders = new HashMap<String, String>();
                // Both headers declare JSON, matching the JSON object body of this request.
                mHeaders.put("Accept", "application/json");
                mHeaders.put("Content-Type", "application/json; charset=UTF-8");
                return mHeaders;
            }
        };
        queue.add(advertRequest);
    }
    /**
     * 阅读记录开始
     *
     * @param json_data
     */
    public static void startParam(String json_data) {
        try {
            // The start time is stamped before parsing, so it is set even if parsing fails.
            startTime = new Date().getTime();
            data = new JSONObject(json_data);
            newsId = data.getString("news_id");
            url = data.getString("submit_url");
            data.put("", mobileData.get(""));
            data.put("", mobileData.get(""));
            data.put("lang", mobileData.get("lang"));
            data.put("", mobileData.get(""));
            data.put("", mobileData.get(""));
            data.put("", mobileData.get(""));
            data.put("u_cookie", mobileData.get("u_cookie"));
            data.put("", startTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 阅读记录结束
     *
     * @param news_id
     */
    public static void endParam(String news_id) {
        if (mobileData.get("u_cookie") == null || mobileData.get("u_cookie").isEmpty()) {
            Log.e("", "阅读记录不提交----------------------------");
            return;
        }
        endTime = new Date().getTime();
        // A mismatched or missing id sends nothing, but the reset below still runs.
        if (newsId != null && news_id != null && newsId.equals(news_id) && data != null) {
            try {
                Long onPause = 0L;
                if (onPauseList != null && onPauseList.size() > 0) {
                    Log.e("MyPandoraEntryActivity", "onPauseList.size():" + onPauseList.size());
                    Log.e("MyPandoraEntryActivity", "onResumeList.size():" + onResumeList.size());
                    // Sums the time spent away from the app. For example, a pause at 1000 and a
                    // resume at 4000 add 3000 ms.
                    for (int i = 0; i < onPauseList.size(); i++) {
                        onPause += onResumeList.get(i) - onPauseList.get(i);
                    }
                }
                // Duration is the active reading time. For example, start 10000, end 70000 and
                // 3000 ms away give 57000.
                data.put("duration", endTime - startTime - onPause);
                data.put("", endTime);
                try {
                    // Location fields are added only when onLocationChanged has filled them with
                    // non-empty values.
                    if (mobileData.get("lat") != null && !mobileData.get("lat").equals("")) {
                        data.put("lat", mobileData.get("lat"));
                    }
                    if (mobileData.get("") != null && !mobileData.get("").equals("")) {
                        data.put("", mobileData.get(""));
                    }
                    if (mobileData.get("country") != null && !mobileData.get("country").equals("")) {
                        data.put("country", mobileData.get("country"));
                    }
                    if (mobileData.get("province") != null && !mobileData.get("province").equals("")) {
                        data.put("province", mobileData.get("province"));
                    }
                    if (mobileData.get("city") != null && !mobileData.get("city").equals("")) {
                        data.put("city", mobileData.get("city"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("data", data.toString());
                param.put("time", String.valueOf(endTime));
                // json_data is the record encrypted with the key. The token is the MD5 of that
                // ciphertext followed by the end time and the key, so the server can check all
                // three.
                param.put("json_data", DesUtil.encrypt(data.toString(), mobileData.get("key")));
                String token = MD5Util.string2MD5(DesUtil.encrypt(data.toString(), mobileData.get("key")) + endTime + mobileData.get("key"));
                param.put("token", token);
                if (url != null && !url.equals("")) {
                    // A copy is passed because param is static and is overwritten by the next
                    // call.
                    postData(url, new HashMap<>(param));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resetting here means a second endParam for the same id finds no open record and posts
        // nothing.
        newsId = null;
        data = null;
        onResumeList.clear();
        onPauseList.clear();
    }
    /**
     * 请求提交
     *
     * @param url
     * @param params
     */
    public static void postData(String url, final Map<String, String> params) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("", "--------" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("", "--------error");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("app_info_id", context.getString(R.string.app_info_id));
                return header;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the map built by the caller; callers pass a fresh or copied map for each
                // request.
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (newsId != null) {
            // Resume and pause timestamps are kept only while an article record is open.
            onResumeList.add(new Date().getTime());
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (newsId != null) {
            onPauseList.add(new Date().getTime());
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location delivery to this destroyed activity.
        if (aMapLocationClient != null) {
            aMapLocationClient.onDestroy();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 150 for request 200 with a data extra is treated as a VR reading record
        // to post.
        if (requestCode == 200 && resultCode == 150 && intent != null) {
            if (intent.getStringExtra("data") != null) {
                try {
                    Map<String, String> vrParams = new HashMap<>();
                    JSONObject obj = new JSONObject(intent.getStringExtra("data"));
                    String vrString = obj.getString("news_id");
                    // A repeated news id is skipped and clears the remembered id. For example, ids
                    // A, A, A post, skip, then post again.
                    if (vrNewsId != null && vrNewsId.equals(vrString)) {
                        vrNewsId = null;
                        return;
                    }
                    vrNewsId = vrString;
                    String postUrl = obj.getString("submit_url");
                    try {
                        if (mobileData.get("lat") != null && !mobileData.get("lat").equals("")) {
                            obj.put("lat", mobileData.get("lat"));
                        }
                        if (mobileData.get("") != null && !mobileData.get("").equals("")) {
                            obj.put("", mobileData.get(""));
                        }
                        if (mobileData.get("country") != null && !mobileData.get("country").equals("")) {
                            obj.put("country", mobileData.get("country"));
                        }
                        if (mobileData.get("province") != null && !mobileData.get("province").equals("")) {
                            obj.put("province", mobileData.get("province"));
                        }
                        if (mobileData.get("city") != null && !mobileData.get("city").equals("")) {
                            obj.put("city", mobileData.get("city"));
                        }
                    } catch (Exception e) {
                    }
                    // The current time is used as the token timestamp, with the same
                    // encrypt-then-MD5 scheme as endParam.
                    String time = String.valueOf(new Date().getTime());
                    vrParams.put("time", time);
                    vrParams.put("json_data", DesUtil.encrypt(obj.toString(), mobileData.get("key")));
                    String vrToken = MD5Util.string2MD5(DesUtil.encrypt(obj.toString(), mobileData.get("key")) + time + mobileData.get("key"));
                    vrParams.put("token", vrToken);
                    postData(postUrl, vrParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 定位回调
     *
     * @param type
     */
    public void upWebLocation(double latitude, double longitude, int type) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", type);
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            JSONObject json = new JSONObject();
            json.put("params", data);
            String s = "getPosition(" + json.toString() + ")";
            // Uses the static instance's webview, which must already be set by onAppStart.
            context.web.evaluateJavascript(s, new ValueCallback<String>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onReceiveValue(String value) {
                    Log.e(MyPandoraEntryActivity.class.getSimpleName(), "推送调用前端方法getPosition -> " + json.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        try {
            if (aMapLocation != null) {
                // Only a successful fix with non-zero coordinates is stored or forwarded; other
                // results are only logged below.
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS && aMapLocation.getLatitude() != 0.0 && aMapLocation.getLongitude() != 0.0) {
                    if (isWeb) {
                        Log.e(MyPandoraEntryActivity.class.getSimpleName(), "定位回调了，给前端经纬度----");
                        upWebLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude(), 0);
                        // Clearing the flag makes each page request receive one position.
                        isWeb = false;
                    }
                    mobileData.put("lat", String.valueOf(aMapLocation.getLatitude()));
                    mobileData.put("", String.valueOf(aMapLocation.getLongitude()));
                    // Country, province and city are stored in that order. Each one is stored only
                    // if the previous level was present.
                    if (aMapLocation.getCountry() != null && !aMapLocation.getCountry().isEmpty()) {
                        mobileData.put("country", aMapLocation.getCountry());
                        if (aMapLocation.getProvince() != null && !aMapLocation.getProvince().isEmpty()) {
                            mobileData.put("province", aMapLocation.getProvince());
                            if (aMapLocation.getCity() != null && !aMapLocation.getCity().isEmpty()) {
                                mobileData.put("city", aMapLocation.getCity());
                                // With a city known, the continuous updates from initLocation are
                                // stopped and the client is released. A later initLocation creates
                                // a new one.
                                aMapLocationClient.stopLocation();
                                aMapLocationClient.onDestroy();
                                Log.e("", "");
                            }
                        }
                    }
                }
                Log.e("", "" + aMapLocation.getLatitude() + "--" + aMapLocation.getLongitude());
            } else {
                Log.e("", "" + aMapLocation.getErrorCode() + "" + aMapLocation.getErrorInfo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
