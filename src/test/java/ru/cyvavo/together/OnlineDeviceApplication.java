package ru.cyvavo.together;

/**
 * The app on a device that has an ANDROID_ID and is on Wi-Fi when the app starts
 * (AppRunner.prepareDevice), so its start-up signs in a guest against the server stand-in.
 * For @Config(application=).
 */
public class OnlineDeviceApplication extends TogetherApplication {

    @Override
    public void onCreate() {
        AppRunner.prepareDevice();
        super.onCreate();
    }
}
