/*
 * Tests the book reader screen under Robolectric: opening on the saved page, jumping to a page
 * from the search field by button or Enter, the limits of that search, the user-code entry, the
 * pinch zoom and the video button. Tests seed the "MisPreferencias" preferences before abrir
 * builds the activity. verPagina checks that the page image, the counter and the saved "pagina"
 * key agree. tocarVideo writes the data zip through ReproductorTest.crearDatos and taps the video
 * area.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibroTest {

    SharedPreferences preferencias;

    @Before
    public void preparar() {
        // The host's part: the media player knows the click sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + PrincipalTest.PAQUETE + "/" + R.raw.button),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Uses the same file and mode the activity reads, so values committed here before abrir
        // are seen when the activity opens.
        preferencias = RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    static Libro abrir() {
        return Robolectric.buildActivity(Libro.class).setup().get();
    }

    /**
     * btnAnimar opens the search panel first. The text is then submitted either by an Enter key on
     * the field or by the search button.
     */
    static void ir(Libro libro, String texto, boolean conEnter) {
        libro.btnAnimar.performClick();
        libro.edtxtBusqueda.setText(texto);
        if (conEnter) {
            libro.edtxtBusqueda.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            libro.btnBuscarPag.performClick();
        }
    }

    // The page on screen, its counter and the saved page.
    void verPagina(Libro libro, int pagina) {
        // The expected entry name is "libro00" plus the page, so page 1 expects libro001 and page
        // 25 expects libro0025.
        assertEquals("libro00" + pagina, libro.getResources().getResourceEntryName(
                shadowOf(libro.vista.getDrawable()).getCreatedFromResId()));
        assertEquals(pagina, Integer.parseInt(libro.txtviewContador.getText().toString()));
        // The default of -1 makes a missing save fail the check instead of matching a real page.
        assertEquals(pagina, preferencias.getInt("pagina", -1));
    }

    @Test
    public void abreEnLaPaginaGuardada() {
        preferencias.edit().putInt("pagina", 25).commit();
        Libro libro = abrir();

        verPagina(libro, 25);
    }

    @Test
    public void sinPaginaGuardadaAbreLaPrimera() {
        assertEquals(R.drawable.libro001, shadowOf(abrir().vista.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void irAUnaPaginaConElBoton() {
        Libro libro = abrir();
        libro.btnAnimar.performClick();
        assertEquals(View.VISIBLE, libro.buscar.getVisibility());
        assertEquals(View.GONE, libro.btnAnimar.getVisibility());

        // No video pages are stored: the counter's watcher must still take the new page.
        ir(libro, "25", false);

        verPagina(libro, 25);
        assertEquals("", libro.edtxtBusqueda.getText().toString());
        assertEquals(View.GONE, libro.buscar.getVisibility());
        assertEquals(View.VISIBLE, libro.btnAnimar.getVisibility());
    }

    @Test
    public void irAUnaPaginaConEnter() {
        Libro libro = abrir();

        ir(libro, "30", true);

        verPagina(libro, 30);
        assertEquals(View.GONE, libro.buscar.getVisibility());
    }

    @Test
    public void reglasDeLaBusqueda() {
        // Each pass reopens on page 10, once submitting with the button and once with Enter. Empty
        // text only closes the panel, seven digits leave page 10, letters go to page 1, 120 is
        // capped at 96, and 0 goes to 1.
        for (boolean conEnter : new boolean[] {false, true}) {
            preferencias.edit().putInt("pagina", 10).commit();
            Libro libro = abrir();

            ir(libro, "", conEnter);
            assertEquals(View.GONE, libro.buscar.getVisibility());
            ir(libro, "1234567", conEnter);
            verPagina(libro, 10);
            ir(libro, "abc", conEnter);
            verPagina(libro, 1);
            ir(libro, "120", conEnter);
            verPagina(libro, 96);
            ir(libro, "0", conEnter);
            verPagina(libro, 1);
        }
    }

    @Test
    public void elCodigoDeUsuarioMuestraSuId() {
        // Entering 54321 acts as a code rather than a page: the toast shows the stored ID_USUARIO,
        // and the page stays at 10.
        preferencias.edit().putInt("pagina", 10).putInt("ID_USUARIO", 777).commit();
        Libro libro = abrir();

        ir(libro, "54321", false);

        assertEquals("ID del usuario: 777", ShadowToast.getTextOfLatestToast());
        verPagina(libro, 10);
    }

    /**
     * Builds a multi-finger event from x,y pairs, with pointer ids 0, 1 and so on in order. Four
     * values give two fingers, at (xy[0], xy[1]) and (xy[2], xy[3]).
     */
    static MotionEvent toque(int accion, float... xy) {
        int dedos = xy.length / 2;
        MotionEvent.PointerProperties[] propiedades = new MotionEvent.PointerProperties[dedos];
        MotionEvent.PointerCoords[] coordenadas = new MotionEvent.PointerCoords[dedos];
        for (int i = 0; i < dedos; i++) {
            propiedades[i] = new MotionEvent.PointerProperties();
            propiedades[i].id = i;
            coordenadas[i] = new MotionEvent.PointerCoords();
            coordenadas[i].x = xy[2 * i];
            coordenadas[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 10, accion, dedos, propiedades, coordenadas, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Places two fingers on a vertical line through (150, 200), each desde pixels from the centre,
     * and moves them in steps of a tenth of the change until within 1 pixel of hasta. It then
     * lifts them. The pointer index 1 in the action bits marks the second finger's down and up.
     * From 100 to 200 the moves run d = 100, 110, … 190, so the span grows from 200 to 380 pixels.
     */
    static void pellizcar(VistaPropia vista, float desde, float hasta) {
        vista.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 150, 200));
        vista.dispatchTouchEvent(toque(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                150, 200 - desde, 150, 200 + desde));
        for (float d = desde; Math.abs(d - hasta) > 1; d += (hasta - desde) / 10) {
            vista.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, 150, 200 - d, 150, 200 + d));
        }
        vista.dispatchTouchEvent(toque(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                150, 200 - hasta, 150, 200 + hasta));
        vista.dispatchTouchEvent(toque(MotionEvent.ACTION_UP, 150, 200 - hasta));
    }

    @Test
    public void pellizcarAmpliaLaPaginaYNuncaLaReduce() {
        VistaPropia vista = abrir().vista;

        pellizcar(vista, 100, 200);
        assertTrue(String.valueOf(vista.getScaleX()), vista.getScaleX() > 1.5f);
        // Pinching from 200 in to 40 would take the scale below 1 without the floor, so an exact 1
        // on both axes shows the clamp.
        pellizcar(vista, 200, 40);
        assertEquals(1f, vista.getScaleX(), 0f);
        assertEquals(1f, vista.getScaleY(), 0f);
    }

    @Test
    public void elBotonDeVideoSoloEnSusPaginas() {
        // With "5p12" stored, page 12 shows the video container and page 7 hides it.
        preferencias.edit().putString("paginas_videos", "5p12").commit();
        Libro libro = abrir();

        ir(libro, "12", false);
        assertEquals(View.VISIBLE, libro.cont_pagVideo.getVisibility());
        ir(libro, "7", false);
        assertEquals(View.GONE, libro.cont_pagVideo.getVisibility());
    }

    /**
     * Writes a data zip holding a 12.mp4 of bytesGuardados zero bytes and stores tamano as
     * TAMANOLIBRO. It then opens the book on page 12 and taps the video container with a down and
     * an up.
     */
    Libro tocarVideo(long tamano, int bytesGuardados) throws Exception {
        ReproductorTest.crearDatos(Collections.singletonMap("12.mp4", new byte[bytesGuardados]));
        preferencias.edit().putString("paginas_videos", "5p12").putLong("TAMANOLIBRO", tamano).commit();
        Libro libro = abrir();
        ir(libro, "12", false);
        libro.cont_pagVideo.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 5, 5));
        libro.cont_pagVideo.dispatchTouchEvent(toque(MotionEvent.ACTION_UP, 5, 5));
        return libro;
    }

    @Test
    public void tocarElVideoConDatosCompletosAbreElReproductor() throws Exception {
        // A zip with a 500-byte entry is larger than the stored size of 100, and that is expected
        // to count as complete: the click sound plays, and the player opens with "12" as its
        // "datos" extra.
        Libro libro = tocarVideo(100, 500);

        assertTrue(libro.mp_sonido.isPlaying());
        Intent abierto = shadowOf(libro).getNextStartedActivity();
        assertEquals(Reproductor.class.getName(), abierto.getComponent().getClassName());
        assertEquals("12", abierto.getStringExtra("datos"));
    }

    @Test
    public void tocarElVideoConDatosIncompletosAvisa() throws Exception {
        // A 10-byte entry against a stored size of 100000 is expected to count as incomplete: a
        // toast appears and no activity is started.
        Libro libro = tocarVideo(100000, 10);

        assertEquals("Es necesario descargar los datos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(libro).getNextStartedActivity());
    }
}
