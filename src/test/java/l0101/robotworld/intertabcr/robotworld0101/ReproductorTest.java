/*
 * Tests the video player Reproductor, which is opened with a page number in the "datos" extra. It
 * expects that page's video, taken from the "<page>.mp4" entry of the data zip in external
 * storage, to be written to a file and started in its VideoView. crearDatos is also used by
 * LibroTest to seed the same zip.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ReproductorTest {

    // The data file as the server has it: a zip of stored entries in Android/obb/<package>/.
    static void crearDatos(Map<String, byte[]> entradas) throws Exception {
        File carpeta = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PrincipalTest.PAQUETE);
        carpeta.mkdirs();
        // Entries are written STORED, that is, uncompressed. ZipOutputStream needs the size and
        // CRC of such an entry before putNextEntry, so both are computed first. Any earlier data
        // file is overwritten.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(carpeta, PrincipalTest.OBB)))) {
            for (Map.Entry<String, byte[]> entrada : entradas.entrySet()) {
                ZipEntry e = new ZipEntry(entrada.getKey());
                CRC32 crc = new CRC32();
                crc.update(entrada.getValue());
                e.setMethod(ZipEntry.STORED);
                e.setSize(entrada.getValue().length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(entrada.getValue());
            }
        }
    }

    static Reproductor reproducir(String pagina) {
        return Robolectric.buildActivity(Reproductor.class,
                new Intent().putExtra("datos", pagina)).setup().get();
    }

    @Test
    public void reproduceElVideoDeLaPagina() throws Exception {
        byte[] video = "video de la pagina 12".getBytes();
        crearDatos(Map.of("5.mp4", "video 5".getBytes(), "12.mp4", video));

        Reproductor reproductor = reproducir("12");

        // The file at path holds exactly the 12.mp4 bytes and not those of 5.mp4. The VideoView
        // got that same URI and was started.
        assertArrayEquals(video, Files.readAllBytes(new File(reproductor.path.getPath()).toPath()));
        ShadowVideoView sombra = shadowOf(reproductor.reproductor);
        assertEquals(reproductor.path.toString(), sombra.getVideoURIString());
        assertEquals(ShadowVideoView.START, sombra.getCurrentVideoState());
    }

    @Test
    public void sinDatosOSinElVideoAvisa() throws Exception {
        // With no data file, the toast gives the missing-data message. After a zip without 12.mp4
        // is created, the same page gives the playback error instead.
        reproducir("12");

        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("No se han descargado los datos necesarios. "));

        crearDatos(Map.of("5.mp4", "video 5".getBytes()));
        reproducir("12");
        assertEquals("Error no se puede reproducir el video.", ShadowToast.getTextOfLatestToast());
    }
}
