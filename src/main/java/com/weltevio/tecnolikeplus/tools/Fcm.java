/*
 * Firebase messaging service that turns data messages into notifications. onMessageReceived reads
 * "titulo" and "mensaje" from the payload and keeps mensaje in a field. It saves that field to
 * shared preferences, then builds a notification through the Oreo-or-later path or the older path.
 * Both paths read the field, so it must be assigned before either one runs. Tapping a notification
 * opens SplashScreenActivity through the PendingIntent from onOpenNotification.
 */
package com.weltevio.tecnolikeplus.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.SplashScreenActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class Fcm extends FirebaseMessagingService {

    /**
     * Same text as ConstantStrings.STRING_PREFERENS and MENSAJE_NOTIFICASION, so code that reads
     * with those constants finds the saved message.
     */
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String MENSAJE_NOTIFICASION = "notificasion.servidor";
    /**
     * Set by onMessageReceived and read by guardarMensaje and both notification builders; it is
     * null when the payload has no "mensaje" key.
     */
    private String mensaje;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a data payload do nothing here, and a missing "titulo" key leaves the
        // title null.
        if (remoteMessage.getData().size() > 0) {

            String titulo = remoteMessage.getData().get("titulo");
            mensaje = remoteMessage.getData().get("mensaje");

            guardarMensaje();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android Oreo o superior.
                androidOreo(titulo);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                androidMenor(titulo);
            }

        }

    }

    /**
     * Path for versions before Oreo, where the builder's channel id is ignored and the priority,
     * lights, sound and vibration set here decide the alert; the vibration pattern is 0 ms wait,
     * 1000 ms on, 200 ms off, 1000 ms on.
     */
    private void androidMenor(String titulo) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mensaje");

        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(titulo)
                .setSmallIcon(R.drawable.icon_notificasion_app)
                .setContentText(mensaje)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.RED, 500, 500)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 1000, 200, 1000})
                .setContentIntent(onOpenNotification())
                .setContentInfo("nuevo");

        // The id is a random number from 0 to 7999: different ids stack separate notifications,
        // and a repeated id replaces the earlier one.
        notificationManager.notify(new Random().nextInt(8000), builder.build());

    }

    private void androidOreo(String titulo) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mensaje");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later the channel must exist before notify or nothing is shown. Creating
            // it again with the same id keeps the existing channel's importance, and the builder's
            // channel id "mensaje" must match this one.
            NotificationChannel channel = new NotificationChannel("mensaje", "nuevo", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // On Oreo and later, sound, vibration, lights and importance come from the channel, so the
        // settings that count here are title, text, icon and tap action.
        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(titulo)
                .setSmallIcon(R.drawable.icon_notificasion_app)
                .setContentText(mensaje)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.RED, 500, 500)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 1000, 200, 1000})
                .setContentIntent(onOpenNotification())
                .setContentInfo("nuevo");

        notificationManager.notify(new Random().nextInt(8000), builder.build());

    }

    public PendingIntent onOpenNotification() {
        Intent intent = new Intent(this.getApplicationContext(), SplashScreenActivity.class);
        // If SplashScreenActivity is already in the task, the activities above it are cleared and
        // it receives the intent instead of a new instance being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Every call uses request code 0 and an equal intent, so all notifications share one
        // PendingIntent.
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * Replaces the saved message with the latest one; a null mensaje leaves the key absent,
     * because putString with null acts as a remove.
     */
    private void guardarMensaje() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(MENSAJE_NOTIFICASION);
        editor.putString(MENSAJE_NOTIFICASION, mensaje).apply();
        editor.commit();
    }

}
