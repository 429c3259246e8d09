/*
 * Static network helpers: one reports whether an active network is connected, and the other
 * prepares a warning dialog for when it is not.
 */
package com.weltevio.tecnolikeplus.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

public abstract class ConnectionTools {

    /**
     * Returns false when the connectivity service or an active network is missing; a true result
     * means a network link exists, not that a server answers.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The builder is returned unshown and cannot be cancelled, so the caller must add a button
     * before show() or the dialog cannot be dismissed.
     */
    public static AlertDialog.Builder notifyNotInternetConnection(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No tiene conexion a internet");
        builder.setMessage("Por favor compruebe su conexión a internet");
        builder.setCancelable(false);

        return builder;

    }


}
