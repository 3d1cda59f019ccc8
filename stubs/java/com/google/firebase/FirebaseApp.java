/*
 * Stand-in for Firebase (the FCM host), which no served package offers with the classes the app
 * calls. Keeps the application context for FirebaseInstanceId.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static Context context;

    public static FirebaseApp initializeApp(Context context) {
        FirebaseApp.context = context.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() {
        return context;
    }
}
