/*
 * Tests the splash screen Principal under Robolectric against the local file server. It covers the
 * version texts and cover, the update check and its install path, the single tap that opens the
 * book, and the data file download that runs when the file is missing or shorter than the stored
 * size. Each test gets a fresh server folder holding version info with code 1 unless a test
 * rewrites it, and the server is stopped after each test. Background work is awaited with join on
 * the splash thread or polled with esperar.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    static final String PAQUETE = "l0101.robotworld.intertabcr.robotworld0101";
    /**
     * main.1.<package>.obb, the name APKExpansionSupport opens for main version 1 and the name
     * ReproductorTest writes.
     */
    static final String OBB = "main.1." + PAQUETE + ".obb";
    static final byte[] DATOS = "datos del libro, todos los videos".getBytes();

    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();
    File carpetaServidor;
    File archivoLocal;
    ServidorArchivos servidor;

    @Before
    public void preparar() throws Exception {
        // The host's part: external storage has Android/, and the HTTP proxy points at the server.
        new File(Environment.getExternalStorageDirectory(), "Android").mkdir();
        // The local copy lives at Android/obb/<package>/<OBB> under external storage, where the
        // app checks and downloads its data.
        archivoLocal = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PAQUETE + "/" + OBB);
        carpetaServidor = temporal.newFolder();
        // Version code 1 matches the installed code, so by default no update is offered.
        servir("ws/ultima_version.json",
                "{\"versionCode\":1,\"versionName\":\"1.0\",\"downloadURL\":\"http://servidor.example/app.apk\"}".getBytes());
        servidor = new ServidorArchivos(carpetaServidor);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /**
     * Writes bytes under the server folder, creating the parent folders, so the server answers GET
     * /ruta with them. The server reads files per request, so this also works after the server has
     * started.
     */
    void servir(String ruta, byte[] contenido) throws Exception {
        File archivo = new File(carpetaServidor, ruta);
        archivo.getParentFile().mkdirs();
        Files.write(archivo.toPath(), contenido);
    }

    // What the activation part writes: the data file's size.
    static void guardarTamano(long tamano) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .edit().putLong("TAMANOLIBRO", tamano).commit();
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 seconds, and drains the main looper each
     * round so posted callbacks run. On timeout it returns silently, and the caller's next
     * assertion reports the failure.
     */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void splashMuestraPortadaVersionesYSinActualizacionOcultaLaCarga() throws Exception {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();

        assertEquals("Versión: 1", principal.txtvVersion.getText().toString());
        assertEquals("Compilación: 1.0", principal.txtvNombreVersion.getText().toString());
        assertEquals(R.drawable.portada, shadowOf(principal.imgPortada.getDrawable()).getCreatedFromResId());
        // The loading panel hides only when the update callback has run on the main looper.
        esperar(() -> principal.loadingPanel.getVisibility() == View.GONE);
        assertEquals(View.GONE, principal.loadingPanel.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No data size stored: the splash thread still opens the book.
        principal.splashTread.join();
        assertEquals(Libro.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unToqueAbreElLibroUnaSolaVez() throws Exception {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();

        principal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        principal.splashTread.join();

        assertEquals(Libro.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        // A second null shows that only one activity was started. isFinishing shows that the
        // splash closed itself.
        assertNull(shadowOf(principal).getNextStartedActivity());
        assertTrue(principal.isFinishing());
    }

    // A device whose ping answers.
    public static class EnLinea extends Principal {
        /**
         * Forcing true takes the online branch without any real network check.
         */
        @Override
        public Boolean isOnlineNet() {
            return true;
        }
    }

    @Test
    public void conDatosCompletosElHiloAbreElLibro() throws Exception {
        archivoLocal.getParentFile().mkdirs();
        Files.write(archivoLocal.toPath(), DATOS);
        guardarTamano(DATOS.length);
        // Runs the same check for the offline and online variants: a complete file whose size
        // matches opens the book in both.
        for (Class<? extends Principal> clase : List.of(Principal.class, EnLinea.class)) {
            Principal principal = Robolectric.buildActivity(clase).setup().get();

            principal.splashTread.join();

            assertEquals(Libro.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sinArchivoDescargaLosDatos() throws Exception {
        servir("wp-content/uploads/datosrobotword/" + OBB, DATOS);
        guardarTamano(DATOS.length);
        Robolectric.buildActivity(Principal.class).setup();

        // With no local file, the download starts at once behind a ProgressDialog. It ends with
        // the toast, and the local file holds exactly the served bytes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Archivo descargado", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(DATOS, Files.readAllBytes(archivoLocal.toPath()));
    }

    @Test
    public void unArchivoQueElServidorNoTieneDaError() throws Exception {
        // Nothing is served at the data path, so the server answers 404, and the toast text begins
        // with that code.
        guardarTamano(DATOS.length);
        Robolectric.buildActivity(Principal.class).setup();

        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Error en la descarga: Servidor HTTP dice: 404"));
    }

    @Test
    public void datosIncompletosSinConexionAvisan() throws Exception {
        archivoLocal.getParentFile().mkdirs();
        // 4 bytes against the stored DATOS.length is incomplete. The plain Principal takes the
        // offline branch and shows an alert with a neutral Aceptar button.
        Files.write(archivoLocal.toPath(), new byte[4]);
        guardarTamano(DATOS.length);
        Robolectric.buildActivity(Principal.class).setup();

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Datos pendientes de descarga.", shadowOf(dialogo).getTitle().toString());
        assertEquals("Aceptar", dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void datosIncompletosConConexionDescarganDeNuevo() throws Exception {
        servir("wp-content/uploads/datosrobotword/" + OBB, DATOS);
        archivoLocal.getParentFile().mkdirs();
        Files.write(archivoLocal.toPath(), new byte[4]);
        guardarTamano(DATOS.length);
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();

        // The offer dialog is shown directly, because the plain Principal takes the offline
        // branch. Its positive button downloads again over the 4-byte file, which ends up holding
        // the full bytes.
        principal.showAlertDialog(principal, "Datos pendientes de descarga", "Aun es necesario descargar", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Archivo descargado", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(DATOS, Files.readAllBytes(archivoLocal.toPath()));
    }

    @Test
    public void unaVersionNuevaSeDescargaYSeInstala() throws Exception {
        byte[] apk = "apk nueva".getBytes();
        servir("app.apk", apk);
        // Rewriting the version info to code 2 before the activity is built makes the update check
        // find 2 > 1.
        servir("ws/ultima_version.json",
                "{\"versionCode\":2,\"versionName\":\"2.0\",\"downloadURL\":\"http://servidor.example/app.apk\"}".getBytes());
        guardarTamano(DATOS.length);
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();

        esperar(() -> principal.loadingPanel.getVisibility() == View.GONE);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        String mensaje = shadowOf(dialogo).getMessage().toString();
        assertTrue(mensaje, mensaje.startsWith("Nueva Version Disponible"));
        assertTrue(mensaje, mensaje.contains("Su Versión: 1.0(1)") && mensaje.contains("Última Versión: 2.0(2)"));
        assertEquals("Cancelar", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button downloads app.apk. esperar polls until an activity start is
        // recorded, and the file at the intent's data path must then hold the served bytes.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        esperar(() -> shadowOf(principal).peekNextStartedActivity() != null);
        Intent instalar = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(instalar.getData().getPath()).toPath()));
    }
}
