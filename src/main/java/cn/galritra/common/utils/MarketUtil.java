/*
 * Opens an app's store detail page, starts the package named by WEAROS_PACKAGE_NAME, and looks up
 * installed package info. launchAppDetail first fires a market details intent, aimed at
 * XIAOMI_MARKET_PACKAGE when that package is installed. Only if starting it throws does it try the
 * intent chosen through RomUtils. launchAppDetailForWearOs adds a web store page as the last
 * fallback when launchAppDetail returns false.
 */
package cn.galritra.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 *
 * 应用商店相关工具类
 *
 */
public class MarketUtil {

    public static String WEAROS_PACKAGE_NAME = "com.google.android.wearable.app.cn";
    public static String WEAROS_START_ACTION = "com.android.setupwizard.PARTNER_SETUP";

    /**
     * 启动应用详情页面
     */
    public static boolean launchAppDetail(Context context, String packageName) {
        // An empty package name returns true without launching anything, so callers treat it like
        // a success.
        if (TextUtils.isEmpty(packageName))
            return true;
        try {
            String url = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Pins the intent to that store when it is installed; otherwise the system picks the
            // handler.
            if(checkAppInstalled(context, XIAOMI_MARKET_PACKAGE)){
                intent.setPackage(XIAOMI_MARKET_PACKAGE);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Devices matching neither RomUtils check return false.
            boolean result = false;
            if (RomUtils.isSamSung()) {
                result = goToSamsungMarket(context, packageName);
            } else if (RomUtils.isSony()) {
                result = goToSonyMarket(context, packageName);
            }
            return result;
        }
        return true;
    }

    public static void launchAppDetailForWearOs(Context context) {
        boolean launched = launchAppDetail(context, WEAROS_PACKAGE_NAME);
        // Reached only when the market intent and the RomUtils fallback both failed.
        if(!launched){
            String url = "https://play.google.com/store/apps/details?id="+WEAROS_PACKAGE_NAME;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static final String XIAOMI_MARKET_PACKAGE = "com.xiaomi.market";

    /**
     * 跳转三星应用商店应用详情界面
     */
    private static boolean goToSamsungMarket(Context context, String appId) {
        // The explicit class name means only that store app can handle the intent; if it is
        // missing, the method returns false.
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + appId);
        Intent intentSamsung = new Intent();
        intentSamsung.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        intentSamsung.setData(uri);
        try {
            context.startActivity(intentSamsung);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 跳转Sony应用详情界面
     */
    private static boolean goToSonyMarket(Context context, String appId){
        Uri uri = Uri.parse("http://m.sonyselect.cn/" + appId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取wearOs packageInfo
     */
    public static PackageInfo getWearOsPackageInfo(Context context) {
        // Returns null when the package is not installed.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(WEAROS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 获取 packageInfo
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }


    /**
     * 判断某个app是否安装
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        if(packageName == null || packageName.isEmpty()){
            return false;
        }
        PackageInfo info = null;
        try {
            // Flags 0 request no extra data; only the package's existence matters.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException error) {
        }
        return info != null;
    }

    public static boolean startWearOsApp(){
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(WEAROS_PACKAGE_NAME);
            // The explicit package plus action target a single activity. If it is missing or
            // startActivity throws, the method returns false.
            intent.setAction(WEAROS_START_ACTION);

            AppUtil.getApp().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
