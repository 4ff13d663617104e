/*
 * Opens system and vendor settings pages for power saving, battery optimization, background
 * running and autostart, picking a page from the brand key that RomUtils returns. Most vendor
 * helpers build an Intent for an explicit component, with FLAG_ACTIVITY_NEW_TASK so that a
 * non-Activity Context can start it. They check queryIntentActivities first and do nothing when no
 * activity matches. A match goes through realStart, which falls back to this app's details page if
 * starting throws. Brand keys outside the four switch cases do nothing. The file also has helpers
 * for the battery-optimization allow list and plain settings shortcuts.
 */
package cn.galritra.common.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

@SuppressWarnings({"unused","deprecation"})
public class SettingUtils {


    // Build.VERSION_CODES.O is 26, so API 26 and below open the general settings page. Newer
    // devices open a brand-specific page, and other brands get no page at all.
    public static void gotoPowSavePage(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            gotoSettingPage(context);
            return;
        }
        // A null brand key throws NullPointerException from the string switch. Any key without a
        // matching case does nothing.
        switch (RomUtils.INSTANCE.getBrandSpecial()) {
            case "huawei":
                gotoPowSavePageHuawei(context);
                break;
            case "xiaomi":
                gotoPowSavePageXiaomi(context);
                break;
            case "oppo":
                gotoPowSavePageOppo(context);
                break;
            case "vivo":
                gotoPowSavePageVivo(context);
                break;
        }
    }

    // Unlike gotoPowSavePage there is no API-level check. Two of the cases share the platform
    // Settings HighPowerApplicationsActivity through gotoNormalHighPowPage.
    public static void gotoBatteryOptimizePage(Context context) {
        switch (RomUtils.INSTANCE.getBrandSpecial()) {
            case "huawei":
                gotoBatteryOptimizeHuawei(context);
                break;
            case "xiaomi":
                gotoBatteryOptimizePageXiaomi(context);
                break;
            case "oppo":
                gotoBatteryOptimizePageOppo(context);
                break;
            case "vivo":
                gotoBatteryOptimizePageVivo(context);
                break;
        }
    }

    // Three of the four cases open this app's details page; only one targets a vendor activity.
    public static void gotoRunBgPage(Context context) {
        switch (RomUtils.INSTANCE.getBrandSpecial()) {
            case "huawei":
                gotoRunBgPageHuawei(context);
                break;
            case "xiaomi":
                gotoRunBgPageXiaomi(context);
                break;
            case "oppo":
                gotoRunBgPageOppo(context);
                break;
            case "vivo":
                gotoRunBgPageVivo(context);
                break;
        }
    }

    // Two cases open a vendor page with no fallback, one opens a vendor page and falls back to app
    // details, and one goes straight to app details.
    public static void gotoAutostartPage(Context context) {
        switch (RomUtils.INSTANCE.getBrandSpecial()) {
            case "huawei":
                gotoAutostartPageHuawei(context);
                break;
            case "xiaomi":
                gotoAutostartPageXiaomi(context);
                break;
            case "oppo":
                gotoAutostartPageOppo(context);
                break;
            case "vivo":
                gotoAutostartPageVivo(context);
                break;
        }
    }

    private static void gotoPowSavePageXiaomi(Context context) {
        // The package name passed here becomes the intent action, and setAction below replaces it.
        // The explicit component is what picks the target activity.
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("miui.intent.action.POWER_MANAGER");
        intent.setComponent(ComponentName.unflattenFromString("com.miui.securitycenter/com.miui.powercenter.PowerMainActivity"));
        // Checked first so that a missing vendor app ends quietly here rather than in realStart's
        // app-details fallback.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoPowSavePageVivo(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // unflattenFromString expands a class part that starts with '.' against the package part
        // before the slash.
        intent.setComponent(ComponentName.unflattenFromString("com.iqoo.powersaving/.PowerSavingManagerActivity"));
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoPowSavePageOppo(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.coloros.action.powermanager");
        // Built from the "package/class" flattened form.
        ComponentName componentName = ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
        intent.setComponent(componentName);
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    // 电源管理
    private static void gotoPowSavePageHuawei(Context context) {
        gotoNormalHighPowPage(context, "com.huawei.systemmanager/.power.ui.HwPowerManagerActivity");
    }

    private static void gotoBatteryOptimizePageXiaomi(Context context) {
        gotoNormalHighPowPage(context, "com.android.settings/.Settings$HighPowerApplicationsActivity");
    }

    private static void gotoBatteryOptimizePageVivo(Context context) {
        // Unlike the helpers above, this one uses a MAIN action with LAUNCHER category and builds
        // the component from separate package and class names.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.LAUNCHER");
        ComponentName comp = new ComponentName("com.vivo.abe",
                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
        intent.setComponent(comp);
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoBatteryOptimizePageOppo(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName comp = new ComponentName("com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
        intent.setComponent(comp);
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoBatteryOptimizeHuawei(Context context) {
        gotoNormalHighPowPage(context, "com.android.settings/.Settings$HighPowerApplicationsActivity");
    }

    //通用的干掉省电的
    private static void gotoNormalHighPowPage(Context context, String s) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.LAUNCHER");
        ComponentName comp = ComponentName.unflattenFromString(s);
        intent.setComponent(comp);
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    // Public, unlike the other brand helpers. Besides the explicit component, it passes this app's
    // package name and a fixed label string as extras.
    public static void gotoRunBgPageXiaomi(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "R.string.app_name");

        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoRunBgPageVivo(Context context) {
        gotoAppSettingPage(context);
    }

    private static void gotoRunBgPageOppo(Context context) {
        gotoAppSettingPage(context);
    }

    private static void gotoRunBgPageHuawei(Context context) {
        gotoAppSettingPage(context);
    }

    // Opens the vendor autostart page only when it resolves; otherwise it does nothing.
    private static void gotoAutostartPageXiaomi(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoAutostartPageVivo(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"));
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        }
    }

    private static void gotoAutostartPageOppo(Context context) {
        gotoAppSettingPage(context);
    }

    // The only autostart helper that falls back to this app's details page when the vendor page is
    // not present.
    private static void gotoAutostartPageHuawei(Context context) {
        Intent intent = new Intent(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            realStart(context, intent);
        } else {
            gotoAppSettingPage(context);
        }
    }

    // Opens this app's details page with a package-scheme URI built by Uri.fromParts. It is the
    // fallback for several brand cases and for realStart.
    private static void gotoAppSettingPage(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        realStart(context, intent);
    }

    // Calls startActivity directly, not through realStart, so a failure to start propagates to the
    // caller.
    private static void gotoSettingPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Any exception from startActivity, such as no matching activity or a vendor activity that
    // refuses the caller, is printed and replaced by opening this app's details page.
    private static void realStart(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            gotoAppSettingPage(context);
        }
    }

    /**
     * Whether ignore battery optimize, in other words whether application is in white list.
     *
     * @param activity Target context.
     * @return Whether ignore battery optimize.
     */
    public static boolean isIgnoringBatteryOptimizations(Context activity) {
        // Returns false below API 23 (M) and when the PowerManager service is unavailable.
        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
        }
        return isIgnoring;
    }

    /**
     * 电池管理白名单
     */
    @SuppressLint("BatteryLife")
    @RequiresApi(Build.VERSION_CODES.M)
    public static void requestIgnoreBatteryOptimizations(Context context) {
        // This runtime check repeats @RequiresApi, so older devices do nothing instead of failing.
        // The platform dialog for this action also needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        // permission declared by the app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static void gotoGpsPage(Context context) {
        // Started with no flags and no resolution check.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    public static void gotoWifiSettingPage(Context context) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_MAIN);
        // Targets the platform Settings TetherSettingsActivity by explicit component. There is no
        // resolution check, so if that activity is missing startActivity throws.
        ComponentName cn = new ComponentName("com.android.settings",
                "com.android.settings.Settings$TetherSettingsActivity");
        intent.setComponent(cn);
        context.startActivity(intent);
    }
}
