/*
 * Shows a book as one page image at a time in a custom zoom view, lets the reader jump to a page,
 * and offers a video button on pages listed as having a video. onCreate restores the last page,
 * the video page list and an expected data size from the "MisPreferencias" preferences, wires the
 * listeners, and then sets the page counter text. Setting that text fires the text watcher, which
 * saves "pagina" and decides whether the video button shows. Searches go through BuscaPaginas or
 * AccionEnterBusqueda, which load drawable "libro00" plus the page number and update both contador
 * and the counter. Inicia_Video opens the Reproductor activity only when the expansion file on
 * external storage is at least the stored size.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class Libro extends Activity {

    /**
     * buscar is the search panel that ocultar and the search methods show and hide; cont_pagVideo
     * is the video button panel, visible only on pages listed in paginas.
     */
    LinearLayout buscar,cont_pagVideo;
    RelativeLayout contenedor_reproductor;
    TextView txtviewContador;
    EditText edtxtBusqueda;
    Button btnAnimar,btnBuscarPag;
    public VistaPropia vista;
    MediaPlayer mp_sonido;
    VideoView reproductor;
    Bundle b;
    Context context;
    ImageView imgexpander;
    String[] paginas;

    /**
     * Highest page; searched numbers at or above it land here, and search text longer than five
     * characters is replaced by it.
     */
    int max_libro=96;
    /**
     * Current page number. A stored 0 means no page was saved yet: page 1's image is loaded while
     * the counter still shows 0.
     */
    int contador=0;
    int cantidad_videos=0;

    /**
     * Minimum length in bytes the expansion file must reach before a video may start, read from
     * "TAMANOLIBRO"; 0 when absent.
     */
    long var_tamanolibro=0;

    String imagen="";
    String str_pag="";
    /**
     * Drawable name prefix; page n maps to nombrearchivo + n, so page 7 gives "libro007" and page
     * 12 gives "libro0012".
     */
    String nombrearchivo="libro00";
    /**
     * Video page numbers joined by "p" as stored under "paginas_videos"; split into paginas during
     * onCreate.
     */
    String paginas_videos="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception anywhere in setup is logged, and every later setup step is skipped, so the
        // listeners and views bound after that point stay unset.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_libro);

            imagen=nombrearchivo;

            vista = (VistaPropia) findViewById(R.id.customZoomView);
            // Kept for AdaptarImagen, which takes the package name from it when looking up
            // drawables.
            context = vista.getContext();

            imgexpander=  (ImageView)findViewById(R.id.imgexpander);

            contenedor_reproductor= (RelativeLayout)findViewById(R.id.contenedor_reproductor);

            reproductor   =  (VideoView)findViewById(R.id.reproductor3);

            btnAnimar = (Button) findViewById(R.id.btnAnimar);

            buscar = (LinearLayout) findViewById(R.id.busqueda);
            cont_pagVideo = (LinearLayout) findViewById(R.id.cont_pagVideo);

            btnBuscarPag = (Button) findViewById(R.id.btnBuscarPag);
            edtxtBusqueda = (EditText) findViewById(R.id.edtxtBusqueda);

            edtxtBusqueda.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only Enter on key down runs the search. Returning true consumes the key, so
                    // the field never receives the newline; other keys return false and type
                    // normally.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        AccionEnterBusqueda();

                        //Cerramos teclado virtual
                        closeSoftKeyBoard();
                        closeSoftKeyBoard();
                        edtxtBusqueda.clearFocus();
                        edtxtBusqueda.clearComposingText();

                        return true;
                    }
                    return false;
                }
            });

            // Cast to EditText; if the layout view is not an EditText the cast throws and the
            // catch below ends setup.
            txtviewContador=(EditText)findViewById(R.id.txtviewContador);

            //Oculta el botón a animar
            Animar_Pag_Video(false, 150);
            // The slide plays first, then GONE removes the panel from layout so it takes no space
            // until a video page is shown.
            cont_pagVideo.setVisibility(View.GONE);


            // The hide animation for the player is a zero translation, so only the GONE visibility
            // below actually hides it.
            Animar_reproductor(false, 100);

            contenedor_reproductor.setVisibility(View.GONE);

            // All state lives in this one preferences file under the keys "pagina",
            // "cantidad_videos", "paginas_videos", "TAMANOLIBRO" and "ID_USUARIO".
            SharedPreferences preferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            contador=preferencias.getInt("pagina",contador);

            cantidad_videos=preferencias.getInt("cantidad_videos",cantidad_videos);
            paginas_videos=preferencias.getString("paginas_videos",paginas_videos);

            //Las páginas con video vienen separadas por "p"; sin páginas guardadas no hay ninguna
            paginas=paginas_videos.isEmpty() ? new String[0] : paginas_videos.split("p");

            var_tamanolibro=preferencias.getLong("TAMANOLIBRO",0);


            //Sonido...
            mp_sonido=MediaPlayer.create(this, R.raw.button);

            //se obtiene el id del recurso imagen
            if(contador==0)
            {
                imagen=nombrearchivo+"1";
            }
            else
            {
                imagen=nombrearchivo+contador;
            }



            imgexpander.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only touch down acts, but returning true for every action keeps the rest of
                    // the gesture coming to this listener.
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:


                            // The existing params object is changed and set back, which makes the
                            // player container fill its parent and triggers a new layout.
                            ViewGroup.LayoutParams params = contenedor_reproductor.getLayoutParams();

                            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

                            contenedor_reproductor.setLayoutParams(params);


                            break;
                    }
                    return true;
                }
            });



            // The video panel listener is attached only when a data size is stored; without one,
            // touching the panel does nothing here.
            if(var_tamanolibro!=0)
            {
                cont_pagVideo.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:

                                // Sound plays on press; the video check waits for release.
                                mp_sonido.start();
                                break;

                            case MotionEvent.ACTION_UP:

                                // The page is read back from the counter text, so it matches what
                                // is shown; text "12" gives 12.
                                contador = EsNumero(txtviewContador.getText().toString());

                                // Runs only when var_tamanolibro was nonzero at creation. Each
                                // entry of paginas goes through Integer.parseInt; a page listed
                                // twice starts the video twice.
                                for (int a = 0; a < paginas.length; a++) {
                                    if (contador == Integer.parseInt(paginas[a])) {
                                        Inicia_Video(paginas[a]);
                                    }
                                }
                                break;
                        }
                        return true;
                    }
                });
            }

            txtviewContador.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Escondemos el teclado virutal
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden both through the search field's window and through
                    // whatever view holds focus.
                    imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                    closeSoftKeyBoard();

                    //Cerramos teclado virtual
                    closeSoftKeyBoard();
                    txtviewContador.clearFocus();
                    txtviewContador.clearComposingText();

                    str_pag=txtviewContador.getText().toString();

                    // Text set by setText also fires this watcher, so every page change made in
                    // code passes through here and is saved as "pagina". An empty field gives 0.
                    int pag = EsNumero(str_pag);

                    // The video button is hidden on every page change and shown again below only
                    // if the new page is listed, so it never stays on from the previous page.
                    if(cont_pagVideo.getVisibility()==View.VISIBLE)
                    {
                        Animar_Pag_Video(false, 150);
                        cont_pagVideo.setVisibility(View.GONE);
                    }

                    SharedPreferences MisPreferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ObjEditor = MisPreferencias.edit();

                    ObjEditor.putInt("pagina",pag);


                    // apply writes in the background and does not wait for the disk.
                    ObjEditor.apply();

                    for (int a = 0; a < paginas.length; a++)
                    {
                        // Entries are compared through EsNumero, so stray characters in a stored
                        // entry are dropped; with paginas {"5","12"} page 12 shows the button and
                        // page 13 does not.
                        if(pag==EsNumero(paginas[a]))
                        {
                            Animar_Pag_Video(true, 150);
                            cont_pagVideo.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Must come after the watcher is added: this setText fires it, which saves the
            // restored page and may show the video button for it.
            txtviewContador.setText(String.valueOf(contador));


            // A zero contador loads "libro001" here while the counter reads 0.
            AdaptarImagen(imagen);




            // The search panel starts hidden; ocultar brings it up.
            animar(false, 100);
            buscar.setVisibility(View.GONE);
        }
        catch (Exception error)
        {
            Log.e("Libro","ERROR TOMAS: ", error);
        }
    }

    public int EsNumero(String numero_letras)
    {
        // Each character is turned into a string and compared with each of the ten digits in turn,
        // writing two debug log lines per comparison, twenty per character.
        int numeros[] = {0,1,2,3,4,5,6,7,8,9};

        String num_temporal="";

        for(int x=0; x<numero_letras.length(); x++)
        {
            for(int a=0; a < numeros.length; a++)
            {
                Log.d("Libro", "Valor "+x+": "+numero_letras.charAt(x));
                Log.d("Libro", String.valueOf(numero_letras.charAt(x))+" : "+String.valueOf(numeros[a]));

                if(String.valueOf(numero_letras.charAt(x)).equals(String.valueOf(numeros[a])))
                {
                    Log.d("Libro", "Se agrega "+numero_letras.charAt(x));
                    num_temporal+=numero_letras.charAt(x);
                }

            }
        }

        Log.d("Libro", "num_temporal: "+num_temporal);

        // Keeps only the ASCII digits 0-9 and drops every other character, so "p12a" gives 12 and
        // "1-0" gives 10. With no digits at all the result is 0; more than ten digits can overflow
        // int and throw NumberFormatException.
        return num_temporal.isEmpty() ? 0 : Integer.parseInt(num_temporal);
    }

    public void Inicia_Video(String str_page)
    {
        SharedPreferences MisPreferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // Reread on each call, so a size stored after onCreate still applies here.
        var_tamanolibro=MisPreferencias.getLong("TAMANOLIBRO", 0);

        // Path is the external storage root, then /Android/obb/ and the package name, with file
        // name "main.1." plus the package name plus ".obb".
        final File obbFile=new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/"+getPackageName()+"/",
                "main.1."+getPackageName()+".obb");

        // A missing file does nothing at all, with no message; a file shorter than the stored size
        // shows a download toast instead of playing.
        if(obbFile.exists())
        {
            if(obbFile.length() < var_tamanolibro)
            {
                Toast.makeText(this,"Es necesario descargar los datos.", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The page string, for example "12", travels to Reproductor under the key "datos".
                b=new Bundle();
                b.putString("datos",str_page);

                Intent i1=new Intent(this,Reproductor.class);
                i1.putExtras(b);
                startActivity(i1);
            }
        }
    }

    public void AdaptarImagen(String imagen)
    {
        try
        {
            // getIdentifier returns 0 when no drawable of that name exists; a thrown exception is
            // logged and the current image stays.
            int resID= getResources().getIdentifier(imagen, "drawable", context.getPackageName());
            vista.setImageResource(resID);
        }
        catch(Exception e)
        {
            Log.d("Libro", "Error al colocar imagen.");
        }
    }

    /**
     * Empty input skips navigation and saving but still clears the field and closes the panel. Up
     * to five characters: a number of max_libro or more goes to the last page, 0 or no digits goes
     * to page 1, anything else to that page. "a12" loads "libro0012", sets contador to 12 and
     * shows "a12", which the watcher reads as 12.
     */
    public void BuscaPaginas(View v)
    {
        if(!edtxtBusqueda.getText().toString().equals(""))
        {
            if(edtxtBusqueda.getText().toString().length() > 5)
            {
                // Longer input changes no page: the field briefly holds max_libro, is cleared at
                // the end, and the unchanged contador is saved again.
                edtxtBusqueda.setText(String.valueOf(max_libro));

                //Escondemos el teclado virutal
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                closeSoftKeyBoard();
            }
            else
            {
                if(EsNumero(edtxtBusqueda.getText().toString()) >= max_libro)
                {
                    // "54321" has five characters and is above max_libro, so it reaches this
                    // branch: it shows the stored user ID in a toast and leaves the page
                    // unchanged.
                    if(edtxtBusqueda.getText().toString().equals("54321"))
                    {
                        SharedPreferences preferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        int var_id_usuario = 0;
                        var_id_usuario = preferencias.getInt("ID_USUARIO", var_id_usuario);

                        Toast.makeText(this, "ID del usuario: " + preferencias.getInt("ID_USUARIO", var_id_usuario), Toast.LENGTH_LONG).show();

                        //Escondemos el teclado virutal
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                        closeSoftKeyBoard();
                    }
                    else
                    {
                        AdaptarImagen(nombrearchivo + max_libro);
                        txtviewContador.setText(String.valueOf(max_libro));
                        contador=max_libro;
                    }
                }
                else if(EsNumero(edtxtBusqueda.getText().toString()) == 0)
                {
                    AdaptarImagen(nombrearchivo + 1);
                    contador=1;
                    txtviewContador.setText(String.valueOf(1));
                }
                else
                {
                    AdaptarImagen(nombrearchivo + EsNumero(edtxtBusqueda.getText().toString()));
                    contador=EsNumero(edtxtBusqueda.getText().toString());
                    txtviewContador.setText(edtxtBusqueda.getText().toString());
                }

            }
            SharedPreferences MisPreferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor ObjEditor = MisPreferencias.edit();

            // Saved here as well as in the counter watcher, so the stored page follows contador
            // even on the branches where the counter text is left unchanged.
            ObjEditor.putInt("pagina",contador);

            ObjEditor.apply();
        }
        //Se limpia el editext... y se restaura el teclado virtual
        edtxtBusqueda.setText("");
        animar(false, 250);
        buscar.setVisibility(View.GONE);
        btnAnimar.setVisibility(View.VISIBLE);
    }

    /**
     * Same page logic as BuscaPaginas, reached from the Enter key; it also hides the keyboard on
     * the last-page branch and always at the end. Any change to one of the two methods must be
     * made to the other to keep the button and Enter behaving alike.
     */
    public void AccionEnterBusqueda()
    {
        if(!edtxtBusqueda.getText().toString().equals(""))
        {
            if(edtxtBusqueda.getText().toString().length() > 5)
            {
                edtxtBusqueda.setText(String.valueOf(max_libro));

                //Escondemos el teclado virutal
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                closeSoftKeyBoard();
            }
            else
            {
                if(EsNumero(edtxtBusqueda.getText().toString()) >= max_libro)
                {
                    if(edtxtBusqueda.getText().toString().equals("54321"))
                    {

                        SharedPreferences preferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        int var_id_usuario = 0;
                        var_id_usuario = preferencias.getInt("ID_USUARIO", var_id_usuario);

                        Toast.makeText(this, "ID del usuario: " + preferencias.getInt("ID_USUARIO", var_id_usuario), Toast.LENGTH_LONG).show();

                        //Escondemos el teclado virutal
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                        closeSoftKeyBoard();
                    }
                    else
                    {
                        AdaptarImagen(nombrearchivo + max_libro);
                        txtviewContador.setText(String.valueOf(max_libro));
                        contador=max_libro;

                        //Escondemos el teclado virutal
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
                        closeSoftKeyBoard();
                    }
                }
                else if(EsNumero(edtxtBusqueda.getText().toString()) == 0)
                {
                    AdaptarImagen(nombrearchivo + 1);
                    contador=1;
                    txtviewContador.setText(String.valueOf(1));
                }
                else
                {
                    AdaptarImagen(nombrearchivo + EsNumero(edtxtBusqueda.getText().toString()));
                    contador=EsNumero(edtxtBusqueda.getText().toString());
                    txtviewContador.setText(edtxtBusqueda.getText().toString());
                }

            }
            SharedPreferences MisPreferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor ObjEditor = MisPreferencias.edit();

            ObjEditor.putInt("pagina",contador);

            ObjEditor.apply();
        }
        //Se limpia el editext... y se restaura el teclado virtual
        edtxtBusqueda.setText("");
        animar(false, 250);
        buscar.setVisibility(View.GONE);
        btnAnimar.setVisibility(View.VISIBLE);

        //Escondemos el teclado virutal
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtxtBusqueda.getWindowToken(), 0);
        closeSoftKeyBoard();

        Log.d("Libro", "Se debe esconder teclado virtual");
    }

    public void closeSoftKeyBoard()
    {
        View foco = getCurrentFocus();
        // With nothing focused there is no window token to hand to the input method, so the method
        // returns without hiding.
        if(foco == null)
        {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(foco.getWindowToken(), 0);
    }

    /**
     * Toggles the search panel. Opening it hides btnAnimar; closing it here leaves btnAnimar
     * hidden, and only BuscaPaginas and AccionEnterBusqueda make it visible again.
     */
    public void ocultar(View v)
    {
        if(buscar.getVisibility()==View.VISIBLE)
        {
            animar(false, 500);
            buscar.setVisibility(View.GONE);

        }//GONE QUIERE DECIR QUE ESTA OCULTA
        else if(buscar.getVisibility()==View.GONE)
        {
            // Both animations run on the same panel; the second startAnimation call replaces the
            // first, so the slide-in is the one seen.
            animar(false, 250);
            btnAnimar.setVisibility(View.GONE);
            animar(true, 500);
            buscar.setVisibility(View.VISIBLE);

        }

    }




    /**
     * Offsets are fractions of the panel's own size: showing slides in from one full width right
     * and one full height down to its place, hiding slides back out the same way. The set is also
     * installed as the panel's layout animation with a 0.25 delay per child.
     */
    private void animar(boolean mostrar, int time)
    {
        AnimationSet set = new AnimationSet(true);
        Animation animation = null;
        if (mostrar)
        {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );

        } else {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
            );
        }
        //duracion en milisegundos
        animation.setDuration(time);
        set.addAnimation(animation);
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        buscar.setLayoutAnimation(controller);
        buscar.startAnimation(animation);
    }


    /**
     * Offsets here are absolute pixels: hiding slides the video panel 200 pixels left, while
     * showing uses a zero translation, so the panel simply appears in place.
     */
    private void Animar_Pag_Video(boolean mostrar, int time)
    {
        AnimationSet set = new AnimationSet(true);
        Animation animation = null;
        if (mostrar)
        {
            animation = new TranslateAnimation(0.0f,0.0f,0.0f,0.0f);

        } else {
            animation = new TranslateAnimation(0.0f,-200.0f,0.0f,0.0f);
        }
        //duracion en milisegundos
        animation.setDuration(time);
        set.addAnimation(animation);
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        cont_pagVideo.setLayoutAnimation(controller);
        cont_pagVideo.startAnimation(animation);
    }

    /**
     * Absolute pixels again: showing moves the player container one pixel down over the given
     * time, and hiding does not move it at all.
     */
    private void Animar_reproductor(boolean mostrar, int time)
    {
        AnimationSet set = new AnimationSet(true);
        Animation animation = null;
        if (mostrar)
        {
            animation = new TranslateAnimation(0.0f,0.0f,0.0f,1.0f);

        } else {
            animation = new TranslateAnimation(0.0f,0.0f,0.0f,0.0f);
        }
        //duracion en milisegundos
        animation.setDuration(time);
        set.addAnimation(animation);
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        contenedor_reproductor.setLayoutAnimation(controller);
        contenedor_reproductor.startAnimation(animation);
    }

    @Override
    protected void onDestroy()
    {
        // The null check covers setup that failed before the sound was created; releasing frees
        // the player's native resources before the activity goes away.
        if(mp_sonido != null)
        {
            mp_sonido.release();
        }
        super.onDestroy();
    }
}
