package com.jalralix.photoonbirthdaycake;

import android.app.Application;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * The application: one Volley queue for the app's requests and the folder saved photos go to.
 */
public class MyApplication extends Application {

    public static MyApplication mInstance;
    public RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * The app's own pictures folder, created when missing.
     */
    public String getSaveFolderPath() {
        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
