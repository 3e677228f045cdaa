/*
 * Collects a snapshot of app, build and display properties once, at construction, and exposes them
 * as public fields. The values come from the application context obtained through
 * TogetherApplication. getInfoString formats those fields into a multi-line report, and
 * getUserAgent formats them into a compact identifier that is cached on first use. Nothing
 * refreshes the fields afterwards, so every value, including screen size, reflects the moment the
 * object was built.
 */
package ru.cyvavo.together.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.FileUtils;

public class DeviceInfoModel {
    /** Application version */
    public String appVersion;
    /**
     * Integer version code from PackageInfo; it stays 0 if the package lookup fails.
     */
    public int appVersionCode;
    public String appPackage;
    /** Android sdk version (checking for Build.VERSION_CODE) */
    public int sdkVersion;
    /** Phone model */
    public String phoneModel;
    /** Android version */
    public String androidVersion;
    /** An identifier for the industrial design */
    public String deviceName;
    /** The name of the underlying board, like "goldfish" */
    public String board;
    /** The brand (e.g., carrier) the software is customized for */
    public String brand;
    /** The manufacturer of the product/hardware */
    public String manufacturer;
    /** Hardware (device) serial number */
    public String serialNumber;
    /** A build ID string */
    public String display;
    /** Display size */
    public int displayWidth;
    /**
     * Comes from Display.getSize or the older getWidth/getHeight, a different call than
     * pixelsWidth/pixelsHeight; getInfoString reports both pairs side by side.
     */
    public int displayHeight;

    /**
     * Set from the FLAG_DEBUGGABLE bit of ApplicationInfo.flags; it also picks the debug or
     * release tag in getUserAgent.
     */
    public boolean isDebugMode;

    public int dpi;
    public float density;
    public float xdpi,ydpi;
    public int pixelsHeight,pixelsWidth;

    /**
     * Built lazily by getUserAgent and reused afterwards; null means it has not been built yet.
     */
    private String userAgent;


    public DeviceInfoModel(){
        // Requires the application singleton to already exist, because every lookup below goes
        // through this context.
        Context context = TogetherApplication.getInstance().getApplicationContext();

        PackageManager pm = context.getPackageManager();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // app info
        try {
            ApplicationInfo ai = context.getApplicationInfo();
            int flags = ai.flags;
            // Bitwise test of a single flag, where any nonzero result means the app is marked
            // debuggable. It runs before the package lookup, so its result survives a
            // NameNotFoundException.
            if( (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
                isDebugMode = true;
            }
            // If this lookup of the app's own package throws, control jumps to the catch. Every
            // field assigned after this line then keeps its default of null or zero, including the
            // Build and display values.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.appVersion = pi.versionName;
            this.appVersionCode = pi.versionCode;
            this.appPackage = pi.packageName;
            // device info
            this.sdkVersion = Build.VERSION.SDK_INT;
            this.phoneModel = Build.MODEL;
            this.androidVersion = Build.VERSION.RELEASE;
            this.deviceName = Build.DEVICE;
            this.board = Build.BOARD;
            this.brand = Build.BRAND;
            this.manufacturer = Build.MANUFACTURER;
            this.serialNumber = Build.SERIAL;
            this.display = Build.DISPLAY;
            // SDK 13 and later fill a Point through getSize; older releases fall back to getWidth
            // and getHeight.
            if(this.sdkVersion > 12) {
                // for API >= 13
                Point size = new Point();
                display.getSize(size);
                this.displayWidth = size.x;
                this.displayHeight = size.y;
            }else {
                // for API < 13
                this.displayWidth = display.getWidth();
                this.displayHeight = display.getHeight();
            }
            // display dpi
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // densityDpi is an integer bucket, while density is the scale factor relative to 160
            // dpi; for example, 480 dpi gives 3.0.
            this.dpi = metrics.densityDpi;
            this.density = metrics.density;
            this.xdpi = metrics.xdpi;
            this.ydpi = metrics.ydpi;
            this.pixelsHeight = metrics.heightPixels;
            this.pixelsWidth = metrics.widthPixels;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("DefaultLocale")
    public String getInfoString(){
        // The Files path line is read from FileUtils.getTogetherDir at call time rather than from
        // a stored field. %f prints floats with six decimals, so a density of 3.0 appears as
        // 3.000000.
        return String.format("Brand: %s\n" +
                        "Manufacturer: %s\n" +
                        "Device name: %s\n" +
                        "Board: %s\n" +
                        "Display: %s\n" +
                        "Phone model: %s\n" +
                        "Hardware serial: %s\n" +
                        "Android version: %s\n" +
                        "SDK version: %d\n" +
                        "Application version: %s\n" +
                        "Version code: %s\n" +
                        "Application package: %s\n" +
                        "Files path: %s\n" +
                        "Display size: %d x %d px\n" +
                        "Pixels size: %d x %d px\n" +
                        "DPI: %d\n" +
                        "Density: %f\n" +
                        "XDPI: %f\n" +
                        "YDPI: %f\n" +
                        "debug: %b\n"
                        ,this.brand
                        ,this.manufacturer
                        ,this.deviceName
                        ,this.board
                        ,this.display
                        ,this.phoneModel
                        ,this.serialNumber
                        ,this.androidVersion
                        ,this.sdkVersion
                        ,this.appVersion
                        ,this.appVersionCode
                        ,this.appPackage
                        ,FileUtils.getTogetherDir()
                        ,this.displayWidth
                        ,this.displayHeight
                        ,this.pixelsWidth
                        ,this.pixelsHeight
                        ,this.dpi
                        ,this.density
                        ,this.xdpi
                        ,this.ydpi
                        ,this.isDebugMode);
    }

    public String getUserAgent() {
        if(userAgent == null) {
            // Computed once from the fields. For example, a release build with version code 42 on
            // Android 9, SDK 28 gives Together/release-42 (brand device; 9; SDK 28). Later changes
            // to the public fields do not alter the cached string.
            userAgent = String.format("Together/%s-%s (%s %s; %s; SDK %s)"
                    , isDebugMode ? "debug" : "release"
                    , appVersionCode
                    , brand
                    , deviceName
                    , androidVersion
                    , sdkVersion
            );
            TLog.d(this,"User agent created " + userAgent);
        }
        return userAgent;
    }

    public String getAppVersion() {
        // Joins name and code, for example 1.2.0 (42); if the package lookup failed, the result is
        // null (0).
        return appVersion +" ("+appVersionCode+")";
    }
}
