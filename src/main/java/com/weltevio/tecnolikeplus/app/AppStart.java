package com.weltevio.tecnolikeplus.app;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 *
 *
 * This class is used to manage all the necessary things of the correct functioning of our app
 * <p>Here I managed the Volley Request class and the Realm configuration</p>
 */
public class AppStart extends Application{

    public static final String TAG = AppStart.class.getSimpleName();
    private RequestQueue mRequestQueue;
    private static AppStart mInstance;

    /*Preparing some data*/
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any other setup so that getInstance() returns this application object from
        // the moment onCreate runs.
        mInstance = this;
        // Clears Volley's cache at each process start, so earlier responses are not reused.
        this.getRequestQueue().getCache().clear();
        setUpRealmConfiguration();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public static synchronized AppStart getInstance() {
        return mInstance;
    }

    public void exit() throws Throwable {

        System.exit(1);
    }

    /*Here i used singleton pattern to return the same requestqueue for all the app*/
    public RequestQueue getRequestQueue() {
        // Created lazily on first use; every later call returns the same queue.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        return mRequestQueue;
    }
    /**
     * Metodos para agregar al RequestQueue con la peticion del volley, y cancelar requests ya desactualizados
     * @param req //El request a realizar
     * @param tag //El tag del requeest universal
     * @param <T>
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so such requests can still be cancelled together
        // with cancelPendingRequests(TAG).
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Nothing is created here just to cancel; if the queue was never built, there is nothing
        // pending.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Here i managed the default config of realm
     */
    private void setUpRealmConfiguration(){
        Realm.init(getApplicationContext());
        // A schema change wipes the stored database instead of migrating it, so cached data is
        // lost after such a change.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(configuration);
    }

}
