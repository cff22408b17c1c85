// Stand-in for the Agora RTC SDK's io.agora.rtc.Constants (Agora Video SDK 3.x, a native engine
// that can't run here): only the constant the app uses.
package io.agora.rtc;

public class Constants {
    /** Do not write any log. */
    public static final int LOG_FILTER_OFF = 0;
}
