/*
 * Singleton client that registers an app with an ad server, asks it for ads and starts the screen
 * that shows each one. init or init_internal picks apiUrl from the environment and posts sdk_init
 * through SendInitTask; handleInitResponse later sets the initialized, initializing and
 * connectionDisallowed flags. requestAd and checkAd check those flags, clear the per-ad fields
 * with resetState, then fetchAd builds a JSON request, waits for AdServerPostTask's reply and
 * parses it by display_mode into the instance fields before launchAd starts DalviBexActivity,
 * HTML5Activity or an InterstitialAdController. The protected getters expose the parsed fields,
 * and reportFinished, reportCancel and reportEvent post follow-up commands for the current
 * display. All ad state lives on the one shared instance, while apiUrl and useRtsp are static.
 */
package com.dalvibex.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.dalvibex.client.input.TouchScreenController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DalviBex {
    /**
     * True only after handleInitResponse sees status OK; requestAd and checkAd refuse to fetch
     * until then.
     */
    private boolean initialized = false;
    /**
     * Set by sendSdkInit while sdk_init is outstanding, so a second init or auto-init does not
     * start another one.
     */
    private boolean initializing = false;
    /**
     * Set once the server answers FORBIDDEN and never cleared in this class, so every later init,
     * requestAd and checkAd gives up at once.
     */
    private boolean connectionDisallowed = false;
    /**
     * Sent as the "sdk" value in sdk_init and in every ad request.
     */
    private static int sdkVersion = 21;
    private static DalviBex instance = null;
    Activity activity;
    /**
     * Created only for js ads whose type_js is not admovie; attachWebView forwards to it and does
     * nothing while it is null.
     */
    InterstitialAdController webViewHelper = null;
    private DalviBexListener adListener;
    private String appId = null;
    private String environment = null;
    private int campaignId = 0;
    private int displayId = 0;
    private int instanceId = 0;
    private String campaignUrl = null;
    private String packageName = null;
    private String spareText = null;
    private String bootFunc = null;
    private String displayMode = null;
    private String htmlBeginUrl = null;
    private String startBgUrl = null;
    private String endPopupUrl = null;
    private String downloadBtUrlOff = null;
    private String downloadBtUrlOn = null;
    private String topBannerUrl = null;
    /**
     * Milliseconds, taken from the server's start_delay and read back through getStartDelay;
     * resetState restores 2000.
     */
    private int startDelay = 2000;
    int orientation = 0; //0 = portrait 1 = landscape
    /**
     * Taken from the server's playable_duration; resetState restores 90000.
     */
    private int playableDuration = 90000;
    private String html5Url = null;
    private String webrtcUrl = null;
    private String trailerUrl = null;
    private String customData = null;
    String tag = null;
    private String typeJs = null;
    /**
     * Makes reportFinished post ad_finished at most once per ad; resetState clears it for the next
     * one.
     */
    private boolean finishedSent = false;
    /**
     * -1 means no cell reading, so fetchAd leaves "asu" out of the request.
     */
    private int cellAsu = -1;
    /**
     * 0 means no reading; fetchAd only sends "dbm" when it is negative, as real readings are.
     */
    private int dbm = 0;
    /**
     * Null until init_internal picks a URL for a known environment; every post goes to this URL.
     */
    static String apiUrl = null;
    /**
     * Static, so one choice covers every ad: the callers overwrite it before each fetch, and a
     * cloud reply may overwrite it again from its "protocol" field.
     */
    private static boolean useRtsp = true;
    /**
     * Keeps the caching argument of the last sendSdkInit so handleInitResponse can pass it to
     * loadCampaigns.
     */
    private boolean cachingEnabled = false;
    /**
     * Created only on Lollipop and later; getCachedFile, checkAd and requestAd all allow it to be
     * null.
     */
    private AdCacheManager cacheManager = null;
    /**
     * Ensures the advertising-id thread is started only once, even though init_internal runs again
     * on every auto-init.
     */
    private boolean fetchStarted = false;

    private DalviBex() {
    }

    /**
     * Created lazily on the first call; every later call returns the same object and its state.
     */
    public static DalviBex getInstance() {
        if (instance == null)
            instance = new DalviBex();
        return instance;
    }

    private int getDisplayId() {
        return displayId;
    }

    /**
     * Maps landscape to 1 and every other configuration value, including portrait and undefined,
     * to 0, matching the orientation field's encoding.
     */
    private int currentOrientation() {
        int o = 0; // app's current orientation, not the device's
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            o = 1;
        return o;
    }

    /**
     * Clears the per-ad fields before each fetch so values from the previous ad cannot leak into
     * the next; the flags, listener, app id, environment and cache manager are left as they are.
     */
    private void resetState() {
        campaignId = 0;
        displayId = 0;
        instanceId = 0;
        campaignUrl = null;
        packageName = null;
        spareText = null;
        bootFunc = null;
        displayMode = null;
        htmlBeginUrl = null;
        startBgUrl = null;
        endPopupUrl = null;
        downloadBtUrlOff = null;
        downloadBtUrlOn = null;
        topBannerUrl = null;
        startDelay = 2000;
        orientation = 0;
        playableDuration = 90000;
        html5Url = null;
        customData = null;
        tag = null;
        typeJs = null;
        finishedSent = false;
        cellAsu = -1;
        dbm = 0;
    }

    /**
     * Needs displayMode set beforehand, which fetchAd or requestAd_internal always does; a mode
     * other than cloud, js or webrtc starts nothing.
     */
    private void launchAd(String host, int port) {
        if (displayMode.equalsIgnoreCase("cloud")) {
            Intent intent = new Intent(activity, DalviBexActivity.class);
            intent.putExtra("host", host);
            intent.putExtra("port", Integer.toString(port));
            // Built-in video is requested only on Jelly Bean (API 16) and later.
            intent.putExtra("builtinVideo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
            intent.putExtra("builtinAudio", false);
            // Portrait is sent as true only when orientation is 0; fetchAd may have replaced the
            // device value with the server's "orientation".
            intent.putExtra("portraitMode", (orientation == 0));
            intent.putExtra("controller", TouchScreenController.getTypeName());
            // The watchdog timeout and late-frame threshold are passed unchanged to
            // DalviBexActivity.
            intent.putExtra("dropLateVFrame", 3000);
            intent.putExtra("watchdogTimeout", 20);
            intent.putExtra("display_mode", displayMode);
            intent.putExtra("useRTSP", useRtsp);
            activity.startActivity(intent);
        } else {
            if (displayMode.equalsIgnoreCase("js")) {
                // typeJs comes from optString, so a missing type_js is an empty string and takes
                // the interstitial branch, not admovie.
                if (typeJs.equalsIgnoreCase("admovie")) {
                    Intent intent = new Intent(activity, HTML5Activity.class);
                    intent.putExtra("display_mode", displayMode);
                    intent.putExtra("tag", tag);
                    intent.putExtra("portraitMode", (orientation == 0));
                    activity.startActivity(intent);
                } else {
                    webViewHelper = new InterstitialAdController();
                    // The controller is stored before the runnable is queued, so a WebView passed
                    // to attachWebView finds it.
                    activity.runOnUiThread(new TrialStartRunnable(this));
                }
            }

            if (displayMode.equalsIgnoreCase("webrtc")) {
                Intent intent = new Intent(activity, HTML5Activity.class);
                intent.putExtra("display_mode", displayMode);
                intent.putExtra("webrtc_url", webrtcUrl);
                intent.putExtra("host", host);
                intent.putExtra("port", Integer.toString(port));
                intent.putExtra("portraitMode", (orientation == 0));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns true once the request task is started, not when the server answers; initializing
     * stays true until handleInitResponse clears it.
     */
    private boolean sendSdkInit(boolean caching) {
        JSONObject json;
        String params;
        boolean ret = true;

        cachingEnabled = caching;
        initializing = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop no cache manager exists and the local caching flag is forced off, so
            // enable_caching is never sent there, though cachingEnabled still keeps the caller's
            // value.
            cacheManager = new AdCacheManager(activity, environment);
        } else
            caching = false;

        json = new JSONObject();

        try {
            json.put("command", "sdk_init");
            json.put("id_app", appId);
            json.put("platform", "android");
            json.put("sdk", sdkVersion);
            json.put("os", getOsVersion());

            String packageName = activity.getApplicationContext().getPackageName();
            Logger.logDebug("DalviBex", "package_name=" + packageName);
            json.put("id_bundle", packageName);

            // The key is left out altogether when caching is off rather than sent as 0.
            if (caching)
                json.put("enable_caching", 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Campaigns already cached are reported so the server knows what the device holds.
                if (cacheManager.getHasCampaigns()) {
                    String s = cacheManager.getCampaignsJson();
                    if (s != null)
                        json.put("cached_files", s);
                }
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
            Logger.info("DalviBex", "Exception:" + e.toString());
            // Clearing initializing here lets a later requestAd or checkAd start a fresh
            // auto-init.
            initializing = false;
            ret = false;
            return ret;
        }

        params = json.toString();
        Logger.info("DalviBex", "sdk_init : " + params);

        try {
            // The post runs asynchronously; failure to even start it resets initializing so init
            // can be retried.
            new SendInitTask().execute(apiUrl, params);
        } catch (Exception e) {
            Logger.logStackTrace(e);
            ret = false;
            initializing = false;
        }
        return ret;
    }

    /**
     * Posts ad_request when request is true, check_ad otherwise, and waits for the reply before
     * parsing it. For check_ad the mode branches do nothing, so the result is true when
     * display_mode is cloud, js or webrtc, and false for full_capacity, an unknown mode, a missing
     * reply or a parse error. Every failure after a reply calls onAdClosed; a missing network only
     * logs.
     */
    private boolean fetchAd(boolean request) {
        JSONObject json;
        String params;
        String ret = null;
        boolean rc = true;

        json = new JSONObject();

        try {
            if (request) {
                json.put("command", "ad_request");
            } else {
                json.put("command", "check_ad");
            }

            json.put("id_app", appId);

            String n = getNetworkType();
            // Returns before any post and without notifying the listener, unlike the failures
            // after a reply.
            if (n == null) {
                Logger.info("DalviBex", "Internet connection is required");
                return false;
            } else
                json.put("connection", n);

            // On Wi-Fi only "dbm" is sent, for example RSSI -67 gives "dbm": -67; on mobile both
            // "asu" and "dbm" are sent when readCellSignal got them.
            if (n.equalsIgnoreCase("WIFI")) {
                readWifiSignal();
                if (dbm < 0) {
                    json.put("dbm", dbm);
                }
            } else {
                readCellSignal();
                if (cellAsu > -1) {
                    json.put("asu", cellAsu);
                }
                if (dbm < 0) {
                    json.put("dbm", dbm);
                }
            }

            // Recomputed on every request so the server sees the app's current orientation; a
            // server "orientation" value may replace it further down.
            orientation = currentOrientation();
            json.put("orientation", orientation);

            json.put("device", getDeviceName());
            json.put("os", getOsVersion());
            json.put("android_serial", Build.SERIAL);
            json.put("android_id", getAndroidId());
            // May block for up to one second while the advertising-id thread finishes.
            json.put("google_ad_id", getAdvertisingId());
            json.put("sdk", sdkVersion);
            json.put("platform", "android");

            if (useRtsp)
                json.put("protocol", "RTSP");
            else
                json.put("protocol", "WSS");
            if (customData != null)
                json.put("custom_data", customData);
            // Callers pass -1 when no campaign is wanted, so only a positive id is sent.
            if (campaignId > 0)
                json.put("id_campaign", campaignId);

            String packageName = activity.getApplicationContext().getPackageName();
            Logger.logDebug("DalviBex", "package_name=" + packageName);
            json.put("id_bundle", packageName);

        } catch (Exception e) {
            // An exception while building the request is only logged; whatever keys were already
            // put are still sent.
            Logger.logStackTrace(e);
            Logger.info("DalviBex", "Exception:" + e.toString());
        }
        params = json.toString();

        try {
            @SuppressWarnings("unchecked")
            AsyncTask<String, Void, String> t = new AdServerPostTask().execute(apiUrl, params);
            Thread.yield();
            // get() waits for the post to finish, so this method blocks its caller; any exception
            // from the task leaves ret null and fails the fetch.
            ret = t.get();
        } catch (Exception e) {
            Logger.logStackTrace(e);
            ret = null;
        }

        if (ret == null)
            rc = false;
        else {
            try {
                JSONObject obj = new JSONObject(ret);
                // A missing display_mode yields an empty string, which falls to the last else
                // branch and closes the ad.
                displayMode = obj.optString("display_mode", "");
                if (displayMode.equalsIgnoreCase("cloud")) {
                    if (request) {
                        boolean result1 = true;
                        boolean result2 = true;
                        String protocol = "";
                        String host = "";
                        String port = "0";
                        protocol = obj.optString("protocol", "");
                        // result1 collects failures of the core fields and result2 of the RTSP
                        // endpoint, banner and duration; either one failing cancels the ad. An
                        // unknown protocol keeps useRtsp's old value but still fails.
                        if (protocol.equalsIgnoreCase("RTSP")) {
                            useRtsp = true;
                        } else {
                            if (protocol.equalsIgnoreCase("WSS")) {
                                useRtsp = false;
                            } else
                                result1 = false;
                        }
                        // In WSS mode host and port stay "" and "0", so launchAd is called with
                        // port 0 and the stream is described by html5Url instead.
                        if (useRtsp) {
                            JSONObject rtspObj = obj.optJSONObject("rtsp");
                            JSONObject udpObj = obj.optJSONObject("udp");
                            if (rtspObj != null) {
                                protocol = rtspObj.optString("protocol", "");
                                host = rtspObj.optString("host", "");
                                port = rtspObj.optString("port", "0");
                                rtspObj.optString("rtcp", "");
                                rtspObj.optString("path", "");
                                // The port is compared as text, so only a missing or literal "0"
                                // port fails here.
                                if (host.equalsIgnoreCase("") || port.equalsIgnoreCase("0")) {
                                    result2 = false;
                                }
                            } else {
                                result2 = false;
                            }
                            if (udpObj != null) {
                                protocol = udpObj.optString("protocol", "");
                                udpObj.optString("enable", "");
                                udpObj.optString("port", "");
                                udpObj.optString("relative", "");
                            }
                        }
                        String identifier = obj.optString("id_display", "");
                        if (!identifier.equalsIgnoreCase("")) {
                            // A non-numeric id throws NumberFormatException, which is caught below
                            // and closes the ad.
                            displayId = Integer.parseInt(identifier);
                        } else
                            result1 = false;
                        String insId = obj.optString("id_instance", "");
                        if (!insId.equalsIgnoreCase("")) {
                            instanceId = Integer.parseInt(insId);
                        }
                        // A missing id_campaign yields -1, which fails the check below.
                        campaignId = obj.optInt("id_campaign", -1);
                        if (campaignId <= 0)
                            result1 = false;
                        packageName = obj.optString("package_name", "");
                        bootFunc = obj.optString("boot_func", "");
                        campaignUrl = obj.optString("campaign_url", "");
                        if (!campaignUrl.equalsIgnoreCase("")) {
                            campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");
                        }
                        // A cloud ad cannot start without the app package, its boot function and
                        // the campaign URL.
                        if (packageName.equalsIgnoreCase("") || bootFunc.equalsIgnoreCase("") || campaignUrl.equalsIgnoreCase("")) {
                            result1 = false;
                        }
                        htmlBeginUrl = obj.optString("html_begin_url", "");
                        if (!htmlBeginUrl.equalsIgnoreCase("")) {
                            htmlBeginUrl = URLDecoder.decode(htmlBeginUrl, "UTF-8");
                        }
                        endPopupUrl = obj.optString("end_popup_url", "");
                        if (!endPopupUrl.equalsIgnoreCase("")) {
                            endPopupUrl = URLDecoder.decode(endPopupUrl, "UTF-8");
                        }
                        downloadBtUrlOff = obj.optString("download_bt_url_off", "");
                        if (!downloadBtUrlOff.equalsIgnoreCase("")) {
                            downloadBtUrlOff = URLDecoder.decode(downloadBtUrlOff, "UTF-8");
                        }

                        downloadBtUrlOn = obj.optString("download_bt_url_on", "");
                        if (!downloadBtUrlOn.equalsIgnoreCase("")) {
                            downloadBtUrlOn = URLDecoder.decode(downloadBtUrlOn, "UTF-8");
                        }

                        topBannerUrl = obj.optString("top_banner_url", "");
                        if (!topBannerUrl.equalsIgnoreCase("")) {
                            topBannerUrl = URLDecoder.decode(topBannerUrl, "UTF-8");
                        } else
                            result2 = false;
                        startDelay = obj.optInt("start_delay", 2000);

                        String od = obj.optString("orientation", "");
                        if (!od.equalsIgnoreCase("")) {
                            orientation = Integer.parseInt(od);
                        }
                        String pod = obj.optString("playable_duration", "");
                        if (!pod.equalsIgnoreCase("")) {
                            playableDuration = Integer.parseInt(pod);
                        } else
                            result2 = false;

                        Logger.logDebug("DalviBex", "id_display=" + displayId);

                        // WSS streams need html5_url; RTSP streams use the host and port parsed
                        // above instead.
                        if (!useRtsp) {
                            html5Url = obj.optString("html5_url", "");
                            if (!html5Url.equalsIgnoreCase("")) {
                                html5Url = URLDecoder.decode(html5Url, "UTF-8");
                            } else
                                result1 = false;
                        }
                        if (result1 && result2)
                            launchAd(host, Integer.parseInt(port));
                        else {
                            // reportCancel only posts when id_instance gave a non-zero instance,
                            // then the listener gets the same closing code used by every failure
                            // path.
                            reportCancel();
                            if (adListener != null) adListener.onAdClosed(-2147418112);
                            rc = false;
                        }
                    }
                } else {
                    // A js ad needs id_display, tag, a positive id_campaign and campaign_url;
                    // start_bg_url is optional and is stored as null when missing, and type_js is
                    // not checked.
                    if (displayMode.equalsIgnoreCase("js")) {
                        if (request) {
                            String identifier = obj.optString("id_display", "");
                            boolean result = true;
                            if (!identifier.equalsIgnoreCase("")) {
                                displayId = Integer.parseInt(identifier);
                            } else
                                result = false;

                            tag = obj.optString("tag", "");
                            if (tag.equalsIgnoreCase(""))
                                result = false;

                            campaignId = obj.optInt("id_campaign", -1);
                            if (campaignId <= 0)
                                result = false;

                            campaignUrl = obj.optString("campaign_url", "");
                            if (campaignUrl.equalsIgnoreCase(""))
                                result = false;
                            else
                                campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");

                            String orn = obj.optString("orientation", "");
                            if (!orn.equalsIgnoreCase(""))
                                orientation = Integer.parseInt(orn);

                            startBgUrl = obj.optString("start_bg_url", "");
                            if (!startBgUrl.equalsIgnoreCase("")) {
                                startBgUrl = URLDecoder.decode(startBgUrl, "UTF-8");
                            } else
                                startBgUrl = null;
                            typeJs = obj.optString("type_js", "");

                            if (result)
                                launchAd(null, 0);
                            else {
                                // The js failure path does not call reportCancel, unlike the cloud
                                // one.
                                if (adListener != null)
                                    adListener.onAdClosed(-2147418112);
                                rc = false;
                            }
                        }
                    } else {
                        // A webrtc ad needs id_display, webrtc_host, webrtc_port, a positive
                        // id_campaign, campaign_url, webrtc_url, package_name, boot_func and
                        // playable_duration.
                        if (displayMode.equalsIgnoreCase("webrtc")) {
                            if (request) {
                                String identifier = obj.optString("id_display", "");
                                boolean result = true;
                                if (!identifier.equalsIgnoreCase("")) {
                                    displayId = Integer.parseInt(identifier);
                                } else
                                    result = false;

                                String insId = obj.optString("id_instance", "");
                                if (!insId.equalsIgnoreCase("")) {
                                    instanceId = Integer.parseInt(insId);
                                }

                                String host = obj.optString("webrtc_host", "");
                                String wport = obj.optString("webrtc_port", "0");

                                if (host.equalsIgnoreCase("") || wport.equalsIgnoreCase("0"))
                                    result = false;

                                campaignId = obj.optInt("id_campaign", -1);
                                if (campaignId <= 0)
                                    result = false;
                                packageName = obj.optString("package_name", "");
                                bootFunc = obj.optString("boot_func", "");
                                campaignUrl = obj.optString("campaign_url", "");
                                if (!campaignUrl.equalsIgnoreCase("")) {
                                    campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");
                                } else
                                    result = false;

                                webrtcUrl = obj.optString("webrtc_url", "");
                                if (!webrtcUrl.equalsIgnoreCase(""))
                                    webrtcUrl = URLDecoder.decode(webrtcUrl, "UTF-8");
                                else
                                    result = false;

                                if (packageName.equalsIgnoreCase("") || bootFunc.equalsIgnoreCase("") || campaignUrl.equalsIgnoreCase("")) {
                                    result = false;
                                }
                                String orn = obj.optString("orientation", "");
                                if (!orn.equalsIgnoreCase(""))
                                    orientation = Integer.parseInt(orn);
                                // The optional URLs here are kept as received without URL
                                // decoding, and an empty one is stored as null.
                                startBgUrl = obj.optString("start_bg_url", "");
                                if (startBgUrl.equalsIgnoreCase(""))
                                    startBgUrl = null;
                                endPopupUrl = obj.optString("end_popup_url", "");
                                if (endPopupUrl.equalsIgnoreCase(""))
                                    endPopupUrl = null;

                                downloadBtUrlOff = obj.optString("download_bt_url_off", "");
                                if (downloadBtUrlOff.equalsIgnoreCase(""))
                                    downloadBtUrlOff = null;

                                downloadBtUrlOn = obj.optString("download_bt_url_on", "");
                                if (downloadBtUrlOn.equalsIgnoreCase(""))
                                    downloadBtUrlOn = null;

                                trailerUrl = obj.optString("trailer_url", "");
                                if (trailerUrl.equalsIgnoreCase(""))
                                    trailerUrl = null;
                                startDelay = obj.optInt("start_delay", 2000);

                                String pod = obj.optString("playable_duration", "");
                                if (!pod.equalsIgnoreCase("")) {
                                    playableDuration = Integer.parseInt(pod);
                                } else
                                    result = false;

                                Logger.logDebug("DalviBex", "id_display=" + displayId);

                                if (result)
                                    launchAd(host, Integer.parseInt(wport));
                                else {
                                    if (adListener != null)
                                        adListener.onAdClosed(-2147418112);
                                    rc = false;
                                }
                            }
                        } else {
                            // A full_capacity reply is only logged differently; like an unknown
                            // mode it closes the ad and returns false.
                            if (displayMode.equalsIgnoreCase("full_capacity")) {
                                Logger.logDebug("DalviBex", "id_display=" + displayId + " FULL CAPACITY");
                                if (adListener != null)
                                    adListener.onAdClosed(-2147418112);
                                rc = false;
                            } else {
                                if (adListener != null)
                                    adListener.onAdClosed(-2147418112);
                                rc = false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A reply of "[]" lands here, because a JSON array cannot be parsed as an object,
                // and is logged as an empty reply.
                if (request) reportCancel();
                try {
                    // Guarded separately so that a failure while logging cannot skip the listener
                    // call below.
                    if (ret.compareTo("[]") == 0)
                        Logger.logDebug("DalviBex", "An empty json was received");
                    else
                        Logger.logDebug("DalviBex", "JSON error:" + e.getMessage());
                } catch (Exception ex) {
                    Logger.logStackTrace(ex);
                }
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
                rc = false;
            } catch (UnsupportedEncodingException e) {
                // Each handler cancels only for ad_request, since check_ad never starts a display.
                if (request) reportCancel();
                Logger.logDebug("DalviBex", "UnsupportedEncodingException:" + e.toString());
                Logger.logStackTrace(e);
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
                rc = false;
            } catch (NumberFormatException e) {
                if (request) reportCancel();
                Logger.logDebug("DalviBex", "NumberFormatException:" + e.toString());
                Logger.logStackTrace(e);
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
                rc = false;
            } catch (Exception e) {
                if (request) reportCancel();
                Logger.logStackTrace(e);
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Returns null when disconnected, "WIFI" on Wi-Fi, and otherwise the active network's subtype
     * name, such as "LTE".
     */
    private String getNetworkType() {
        String ret = null;
        if (NetworkUtils.isConnected(activity)) {
            if (NetworkUtils.isWifiConnected(activity)) {
                ret = "WIFI";
            } else {
                ret = NetworkUtils.getActiveNetworkInfo(activity).getSubtypeName();
            }
            Logger.info("DalviBex", "NETWORK= " + ret);
        }
        return ret;
    }

    private String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private String getOsVersion() {
        // Gives for example "Android 8.1.0 (27)" from the release string and the API level.
        return "Android " + Build.VERSION.RELEASE + " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";
    }

    private String getAndroidId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Package-visible so code outside this class can fill it; getAdvertisingId waits on adIdThread
     * for it.
     */
    String advertisingId = null;
    Thread adIdThread;

    /**
     * Starts the fetch thread only while no id is known; init_internal calls this once through
     * fetchStarted.
     */
    private final void startAdIdFetch() {
        if (advertisingId == null || advertisingId.length() <= 0) {
            AdIdFetcher adIdFetcher = new AdIdFetcher(this);
            adIdThread = new Thread(adIdFetcher);
            adIdThread.start();
        }
    }

    /**
     * Waits at most 1000 ms, and only while the id is still null and the thread exists; never
     * returns null, so a fetch still running after a second sends "" as google_ad_id.
     */
    private String getAdvertisingId() {
        if (advertisingId == null && adIdThread != null) {
            synchronized (adIdThread) {
                try {
                    adIdThread.join(1000);
                } catch (Exception e) {
                    Logger.logStackTrace(e);
                }
            }
        }
        return advertisingId != null && advertisingId.length() > 0 ? advertisingId : "";
    }

    private void readWifiSignal() {
        // Reset first so a missing ACCESS_WIFI_STATE permission leaves 0, which fetchAd then
        // leaves out.
        dbm = 0;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            dbm = wifiManager.getConnectionInfo().getRssi();
            Logger.logDebug("DalviBex", "WIFI dbm : " + dbm);
        }
    }

    /**
     * Reads the first cell only, and only when it is registered; WCDMA, GSM and LTE are handled,
     * and any other cell type, an API level below 18 or a missing coarse-location permission
     * leaves asu -1 and dbm 0.
     */
    @SuppressLint("InlinedApi")
    private void readCellSignal() {
        cellAsu = -1;
        dbm = 0;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

                TelephonyManager t = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                final List<CellInfo> cellInfoList = t.getAllCellInfo();

                if (cellInfoList != null && cellInfoList.size() > 0) {
                    if (cellInfoList.get(0).isRegistered()) {
                        if (cellInfoList.get(0) instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma cellSignalStrengthWcdma =
                                    ((CellInfoWcdma) cellInfoList.get(0)).getCellSignalStrength();
                            cellAsu = cellSignalStrengthWcdma.getAsuLevel();
                            dbm = cellSignalStrengthWcdma.getDbm();
                        } else if (cellInfoList.get(0) instanceof CellInfoGsm) {
                            CellSignalStrengthGsm cellSignalStrengthGsm =
                                    ((CellInfoGsm) cellInfoList.get(0)).getCellSignalStrength();
                            cellAsu = cellSignalStrengthGsm.getAsuLevel();
                            dbm = cellSignalStrengthGsm.getDbm();
                        } else if (cellInfoList.get(0) instanceof CellInfoLte) {
                            CellSignalStrengthLte cellSignalStrengthLte =
                                    ((CellInfoLte) cellInfoList.get(0)).getCellSignalStrength();
                            cellAsu = cellSignalStrengthLte.getAsuLevel();
                            dbm = cellSignalStrengthLte.getDbm();
                        }
                    }
                }
            }
            // Logged whenever the permission is granted, even when the API level was too low to
            // read anything.
            Logger.logDebug("DalviBex", "Cell Asu : " + cellAsu + ", Dbm : " + dbm);
        }

    }

    private int getInstanceId() {
        return instanceId;
    }

    protected int getStartDelay() {
        return startDelay;
    }

    /**
     * Reports the decoding rate, the failure ratio and the counter for the current display and
     * instance; finishedSent stops a second report until resetState runs for the next ad.
     */
    protected void reportFinished(float dec, float loss, int counter) {
        JSONObject json;
        String params;

        if (!finishedSent) {
            finishedSent = true;
            json = new JSONObject();
            try {
                json.put("command", "ad_finished");
                json.put("state", displayMode);
                json.put("decoded_fps", dec);
                json.put("failure_ratio", loss);
                json.put("id_instance", getInstanceId());
                json.put("id_display", getDisplayId());
                json.put("key_counter", counter);
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
            params = json.toString();

            try {
                // Fire and forget: the reply is never read, and a failure is only logged.
                new AdServerPostTask().execute(apiUrl, params);
                Thread.yield();
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
        }
    }

    /**
     * Has no effect unless launchAd created the interstitial controller for the current js ad.
     */
    public void attachWebView(WebView webView) {
        if (webViewHelper != null)
            webViewHelper.onWebViewReady(webView);
    }

    /**
     * A missing status counts as FAIL. OK marks the SDK initialized and, on Lollipop and later,
     * hands any files_to_cache list to the cache manager; FORBIDDEN also blocks the SDK for good;
     * every other outcome, including a null reply or bad JSON, leaves it uninitialized so the next
     * requestAd or checkAd starts an auto-init.
     */
    protected boolean handleInitResponse(String ret) {
        boolean rc = true;
        if (ret != null) {
            try {
                JSONObject obj = new JSONObject(ret);
                String status = obj.optString("status", "FAIL");
                if (status.compareToIgnoreCase("OK") == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String filesToCache = obj.optString("files_to_cache", "");
                        // Relies on sendSdkInit having created cacheManager on the same API levels
                        // before this response arrives.
                        if (filesToCache.compareToIgnoreCase("") != 0)
                            cacheManager.loadCampaigns(filesToCache, cachingEnabled);
                    }
                    initializing = false;
                    initialized = true;
                } else {
                    if (status.compareToIgnoreCase("FAIL") == 0) {
                        initializing = false;
                        initialized = false;
                        rc = false;
                    } else if (status.compareToIgnoreCase("FORBIDDEN") == 0) {
                        connectionDisallowed = true;
                        Logger.info("DalviBex", "Connection disallowed");
                        initializing = false;
                        initialized = false;
                        rc = false;
                    } else {
                        // Unknown error
                        initializing = false;
                        initialized = false;
                        rc = false;
                    }
                }
            } catch (JSONException j) {
                Logger.logStackTrace(j);
                initializing = false;
                initialized = false;
                rc = false;
            }
        } else {
            initializing = false;
            initialized = false;
            rc = false;
        }
        return rc;
    }

    protected int getPlayableDuration() {
        return playableDuration;
    }

    /**
     * Returns null unless a cache manager holds campaigns and a positive campaign is current, so
     * direct launches with no campaign never use the cache.
     */
    public File getCachedFile(String fileName) {
        File ret = null;
        if (cacheManager != null && cacheManager.getHasCampaigns() && campaignId > 0)
            ret = cacheManager.getCachedFile(campaignId, fileName);
        return ret;
    }

    protected String getCampaignUrl() {
        return campaignUrl;
    }

    /**
     * Tags the event with the current display id only; the reply is ignored.
     */
    protected void reportEvent(String ev) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "ad_event");
            json.put("event", ev);
            json.put("id_display", displayId);
            String params = json.toString();
            new AdServerPostTask().execute(apiUrl, params);
            Thread.yield();
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Returns true only when the SDK is initialized, any cache manager is ready and check_ad finds
     * a known display mode. Each refusal calls onAdClosed, including the auto-init branch, so the
     * caller must check again after init completes.
     */
    public boolean checkAd() {
        boolean ret = false;
        if (connectionDisallowed) {
            Logger.info("DalviBex", "Connection disallowed");
            if (adListener != null) adListener.onAdClosed(-2147418112);
        } else {
            if (initialized) {
                if (cacheManager != null && !cacheManager.getReady()) {
                    if (adListener != null) adListener.onAdClosed(-2147418112);
                } else
                    ret = checkAd_internal(false, -1);
            } else
            if (!initializing) {
                // auto init
                init_internal(activity, adListener, appId, environment, false);
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
            } else {
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
            }
        }
        return ret;
    }

    /**
     * Always sends check_ad; checkAd passes false, so the request declares protocol "WSS".
     */
    public boolean checkAd_internal(boolean rtsp, int camp) {
        boolean ret = true;
        resetState();
        useRtsp = rtsp;
        campaignId = camp;

        ret = fetchAd(false);
        return ret;
    }

    protected String getHtmlBeginUrl() {
        return htmlBeginUrl;
    }

    protected String getStartBgUrl() {
        return startBgUrl;
    }

    protected String getEndPopupUrl() {
        return endPopupUrl;
    }

    protected String getDownloadBtUrlOff() {
        return downloadBtUrlOff;
    }

    protected String getDownloadBtUrlOn() {
        return downloadBtUrlOn;
    }

    protected String getTopBannerUrl() {
        return topBannerUrl;
    }

    /**
     * Uses the live environment with caching on; when already initialized or an init is under way
     * it returns true without doing anything.
     */
    public boolean init(Activity activ, DalviBexListener listener, String app) {
        boolean ret = true;

        if (connectionDisallowed) {
            ret = false;
        } else {
            if (!initialized) {
                if (!initializing)
                    ret = init_internal(activ, listener, app, "live", true);
            }
        }
        return ret;
    }

    /**
     * Clears both flags first, so calling it again always restarts init. Returns false for an
     * empty app id or environment, an unknown environment, or a null activity or listener. Without
     * a network it returns true but sends nothing, so the flags stay false and the next request
     * retries.
     */
    public boolean init_internal(Activity activ, DalviBexListener listener, String app, String env, boolean caching) {
        boolean ret = false;

        initialized = false;
        initializing = false;
        activity = activ;
        adListener = listener;
        if (!fetchStarted) {
            startAdIdFetch();
            fetchStarted = true;
        }

        if (app == null || app.equalsIgnoreCase(""))
            return false;

        if (env == null || env.equalsIgnoreCase(""))
            return false;

        appId = app;
        environment = env;

        // The environment is matched case-insensitively; any other value returns false before
        // apiUrl is set.
        switch (env.toLowerCase()) {
            case "live":
                apiUrl = "https://live.sdk-backend.example/asm.php";
                break;
            case "dev":
                apiUrl = "https://dev.sdk-backend.example/asm.php";
                break;
            case "sandbox":
                apiUrl = "https://sandbox.sdk-backend.example/asm.php";
                break;
            default:
                return ret;
        }
        // The dalvibex.api.url system property points the SDK at another ad server.
        apiUrl = System.getProperty("dalvibex.api.url", apiUrl);

        // Nothing is sent without both an activity and a listener, and ret then stays false.
        if (activity != null && listener != null) {
            String nt = getNetworkType();
            if (nt == null) {
                Logger.info("DalviBex", "Internet connection is required");
                ret = true;
            } else
                ret = sendSdkInit(caching);
        }
        return ret;
    }

    protected String getTypeJs() {
        return typeJs;
    }

    protected void reportCancel() {
        JSONObject json;
        String params;

        // Nothing is posted unless the server gave a non-zero id_instance for this ad.
        if (instanceId != 0) {
            json = new JSONObject();
            try {
                json.put("command", "ad_cancel");
                json.put("state", displayMode);
                json.put("id_instance", getInstanceId());
                json.put("id_display", getDisplayId());
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
            params = json.toString();

            try {
                new AdServerPostTask().execute(apiUrl, params);
                Thread.yield();
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
        }
    }

    protected String getTrailerUrl() {
        return trailerUrl;
    }

    protected String getHtml5Url() {
        return html5Url;
    }

    protected DalviBexListener getAdListener() {
        return adListener;
    }

    protected String getAppPackage() {
        return packageName;
    }

    protected String getBootFunc() {
        return bootFunc;
    }

    protected int getDisplayIdentifier() {
        return displayId;
    }

    /**
     * After a successful auto-init, initializing is true, so the recursive call normally reaches
     * the last branch, calls onAdClosed and returns false, unless the sdk_init reply has already
     * arrived. The caller must request again later.
     */
    public boolean requestAd(String cData) {
        boolean ret = false;
        if (connectionDisallowed) {
            Logger.info("DalviBex", "Connection disallowed");
            if (adListener != null) adListener.onAdClosed(-2147418112);
        } else {
            if (initialized) {
                if (cacheManager != null && !cacheManager.getReady()) {
                    if (adListener != null) adListener.onAdClosed(-2147418112);
                } else
                    ret = requestAd_internal(null, 0, null, false, cData, -1, null, null);
            } else
            if (!initializing) {
                // auto init
                boolean res = init_internal(activity, adListener, appId, environment, false);
                // Without a connection init sends nothing, and asking again would never end.
                if (res && initializing)
                    ret = requestAd(cData);
                else {
                    if (adListener != null)
                        adListener.onAdClosed(-2147418112);
                }
            } else {
                if (adListener != null)
                    adListener.onAdClosed(-2147418112);
            }
        }
        return ret;
    }

    /**
     * With a host and a non-zero port, or an html5Url, the ad is launched straight away in cloud
     * mode without asking the server and with displayId -1. Otherwise ad_request is posted with
     * the custom data and campaign.
     */
    public boolean requestAd_internal(String host, int port, String html5Url, boolean rtsp, String cData, int camp, String appPackageName, String appBootFunc) {
        boolean ret = true;
        resetState();
        useRtsp = rtsp;

        if ((host != null && port != 0) || html5Url != null) {
            displayId = -1;
            displayMode = "cloud";

            orientation = currentOrientation();

            // Top banner
            if (orientation == 0)
                topBannerUrl = "https://sdk-backend.example/ad/banner_top.html";
            else
                topBannerUrl = "https://sdk-backend.example/ad/banner_top-h.html";

            this.html5Url = html5Url;

            packageName = appPackageName;
            bootFunc = appBootFunc;
            launchAd(host, port);
            return ret;
        }
        // A null cData keeps customData null from resetState, so fetchAd leaves custom_data out.
        if (cData != null)
            customData = cData;
        campaignId = camp;
        ret = fetchAd(true);
        return ret;
    }
}
