package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (not served): the scope of a messaging token.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
