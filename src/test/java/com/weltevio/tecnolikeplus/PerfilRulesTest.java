/*
 * Checks that the profile's entry titles follow the account type. A moderator keeps "Estadísticas"
 * but loses the admin-only entries, and a reader loses those as well. Each list is read after
 * signing in and opening the profile through PerfilJobsTest's helpers.
 */
package com.weltevio.tecnolikeplus;

import static com.weltevio.tecnolikeplus.AppDriver.freshBackend;
import static com.weltevio.tecnolikeplus.PerfilJobsTest.openProfile;
import static com.weltevio.tecnolikeplus.PerfilJobsTest.signIn;
import static com.weltevio.tecnolikeplus.PerfilJobsTest.titles;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The profile's entries follow the account type: statistics for moderators, no administrators' entries for others. */
@RunWith(RobolectricTestRunner.class)
public class PerfilRulesTest {

    @Before
    public void setUp() {
        freshBackend();
    }

    @Test
    public void entradasSegunTipoDeCuenta() throws Exception {
        // Compared with the admin's nine entries, the moderator lacks the second "Notificaciones",
        // "Anuncios" and "Estado del servidor".
        assertEquals(Arrays.asList("Modo ahorro de datos", "Cambiar contraseña", "Tema", "Notificaciones", "Estadísticas", "Cerrar sesión"),
                titles(openProfile(signIn("moderador@noticias.example", "moder12345"))));
        // The reader also lacks "Estadísticas", which leaves five entries.
        assertEquals(Arrays.asList("Modo ahorro de datos", "Cambiar contraseña", "Tema", "Notificaciones", "Cerrar sesión"),
                titles(openProfile(signIn("lector@noticias.example", "lector12345"))));
    }
}
