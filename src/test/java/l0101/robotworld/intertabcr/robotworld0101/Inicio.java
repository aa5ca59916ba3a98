/*
 * Runs the app end to end under Robolectric and prints what each screen shows: visible texts,
 * drawables by resource name, any open dialog, the latest toast, and a PNG of the window. The test
 * prepares external storage and a local file server that answers the version query, then launches
 * the splash screen and lets its update check settle. It taps to leave the splash and builds the
 * book activity from the intent the splash started.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The start: runs the app in its host, Robolectric (mvn test -Dtest=Inicio); the test command leaves it out.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        // The host's part: external storage's Android/ folder and the server stand-in with the version info.
        new File(Environment.getExternalStorageDirectory(), "Android").mkdir();
        File carpeta = Files.createTempDirectory("servidor").toFile();
        new File(carpeta, "ws").mkdir();
        Files.write(new File(carpeta, "ws/ultima_version.json").toPath(),
                "{\"versionCode\":1,\"versionName\":\"1.0\",\"downloadURL\":\"http://servidor.example/app.apk\"}".getBytes());
        ServidorArchivos servidor = new ServidorArchivos(carpeta);

        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        // The sleep gives the update check's worker thread time to finish. idle then runs the
        // callbacks it posted to the main looper, so the screen that is printed is the settled
        // one.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        mostrar(principal, "principal");

        System.out.println("== toque en la pantalla");
        // A touch at (100, 300) leaves the splash. The join waits for the splash thread, so the
        // Libro intent has already been started when it is read.
        principal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        principal.splashTread.join();
        Libro libro = Robolectric.buildActivity(Libro.class, shadowOf(principal).getNextStartedActivity()).setup().get();
        mostrar(libro, "libro");
        servidor.detener();
    }

    /**
     * Prints the activity's views, an alert dialog only while it is still showing, and the latest
     * toast. It then draws the decor view into a bitmap of the window's size and saves it under
     * target/, relative to the working directory. The window must already have a nonzero size, or
     * createBitmap throws.
     */
    static void mostrar(Activity actividad, String nombre) throws Exception {
        System.out.println("== " + actividad.getClass().getSimpleName());
        View ventana = actividad.getWindow().getDecorView();
        imprimir(ventana);
        // The latest dialog persists across the whole test, so isShowing filters out one that was
        // already dismissed.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("dialogo: " + shadowOf(dialogo).getTitle() + " / " + shadowOf(dialogo).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
        ventana.draw(new Canvas(imagen));
        File png = new File("target/" + nombre + ".png");
        try (FileOutputStream salida = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("pantalla: " + png.getAbsolutePath());
    }

    /**
     * Walks the views depth first. An invisible or gone view is skipped together with its whole
     * subtree. An ImageView's drawable is printed by resource entry name only when it was created
     * from a resource id.
     */
    static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println("texto: " + ((TextView) vista).getText());
        }
        Drawable dibujo = vista instanceof ImageView ? ((ImageView) vista).getDrawable() : null;
        if (dibujo != null && shadowOf(dibujo).getCreatedFromResId() > 0) {
            System.out.println("imagen: " + vista.getResources().getResourceEntryName(shadowOf(dibujo).getCreatedFromResId()));
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
