// Stand-in for Firebase's FirebaseApp: initialising only logs.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp " + context.getPackageName());
    }
}
