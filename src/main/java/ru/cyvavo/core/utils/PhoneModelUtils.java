/*
 * Reports whether the device's Build manufacturer and model strings match a fixed set of model
 * codes.
 */
package ru.cyvavo.core.utils;

import android.os.Build;

public class PhoneModelUtils {

  public static final String SAMSUNG_MANUFACTURER = "samsung";

  // Samsung Galaxy S II model codes
  public static Boolean isSGS2()
  {
    // The manufacturer must equal the constant exactly, including case. The model then only needs
    // to contain one of the codes, so a longer code such as SGH-T989D already matches through
    // SGH-T989.
    boolean bTest =
            Build.MANUFACTURER.equals(SAMSUNG_MANUFACTURER) && (
                    Build.MODEL.contains("GT-I9100")
                            || Build.MODEL.contains("GT-I9105")
                            || Build.MODEL.contains("GT-I9210T")
                            || Build.MODEL.contains("GT-I9108")
                            || Build.MODEL.contains("ISW11SC")
                            || Build.MODEL.contains("SC-02C")

                            || Build.MODEL.contains("SHW-M250K")
                            || Build.MODEL.contains("SHW-M250L")
                            || Build.MODEL.contains("SHW-M250S")

                            || Build.MODEL.contains("SGH-I727")
                            || Build.MODEL.contains("SGH-I777")
                            || Build.MODEL.contains("SGH-I997")
                            || Build.MODEL.contains("SGH-I927")
                            || Build.MODEL.contains("SGH-T989")
                            || Build.MODEL.contains("SCH-R760")
                            || Build.MODEL.contains("SPH-D710")

                            || Build.MODEL.contains("SGH-T989D")
                            || Build.MODEL.contains("SGH-I757M")
            );

    // The result is boxed into a Boolean and is never null.
    return Boolean.valueOf(bTest);
  }
}
