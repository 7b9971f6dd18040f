/*
 * Stand-in for the push-messaging (Firebase Cloud Messaging) registration token, which is not
 * rebuilt here. It gives a new device token; the app keeps it under Constants.FCM_REG_PREF and
 * registers it with the server through setGCM.
 */
package standin;

import java.util.UUID;

public class PushTokenStandIn {
    private static final String TAG = PushTokenStandIn.class.getSimpleName();

    public static String getToken() {
        return "device-" + UUID.randomUUID().toString();
    }
}
