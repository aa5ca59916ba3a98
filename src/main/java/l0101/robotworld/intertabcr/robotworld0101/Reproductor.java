/*
 * Plays a video stored inside the APK expansion zip. The entry name is the "datos" intent extra
 * plus ".mp4". The entry's bytes are copied to a temporary file, which a VideoView with a media
 * controller then plays. The temp file's path is kept so onDestroy can delete it, and a failure to
 * open the expansion file is reported in a toast.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Reproductor extends Activity {

    VideoView reproductor;
    /**
     * Set only after the copy completes; null means there is no temp file to delete.
     */
    Uri path = null;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reproductor);
        reproductor = (VideoView) findViewById(R.id.reproductor);
        try {
            String datos = "";
            //obtener valor del intent
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                datos = extras.getString("datos");
            }
            //fin de obtencion

            //llamado a metodo que carga video
            lectura(datos+".mp4");//el valor que recibo se le da el mp4 para que reconozca el tipo de archivo

        } catch (RuntimeException e) {
            Toast.makeText(this, "Error no se puede reproducir el video.", Toast.LENGTH_LONG).show();
        }
    }

    public void lectura(String video) {
        ZipResourceFile expansionFile;
        try {
            // Main expansion version 1 and patch version 0, matching the main.1 file name that
            // Principal downloads.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, 1, 0);
            AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(video);

            InputStream stream = expansionFile.getInputStream(video);
            try {
                if (stream == null) {
                    throw new RuntimeException("stream is null");
                }
                // Create a temp file to write the input stream to.  The file is deleted when
                // this screen is destroyed.
                File temp = File.createTempFile("mediaplayertmp", "dat");
                temp.deleteOnExit();
                String tempPath = temp.getAbsolutePath();
                FileOutputStream out = new FileOutputStream(temp);
                byte buf[] = new byte[4096];
                int numread;
                // Copies in 4 KB blocks until read returns 0 or -1.
                while ((numread = stream.read(buf)) > 0) {
                    out.write(buf, 0, numread);
                }
                try {
                    // The streams are closed before playback so the temp file is complete on disk.
                    stream.close();
                    out.close();
                } catch (IOException e) { /* ignore */ }
                // Finally, play the video from the temp file.

                path = Uri.parse(tempPath);
                reproductor.setVideoURI(path);
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(reproductor);
                reproductor.setMediaController(mediaController);

                reproductor.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    }
                });
                reproductor.start();
            } catch (IllegalArgumentException e) {
            }

            try {
                afd.close();
            } catch (IOException e) {
                Log.d("Reproductor", "Failed to close asset file descriptor", e);
            }
        } catch (IOException e) {
            // An IOException here means the expansion file could not be opened, so the toast
            // reports that the data has not been downloaded.
            Log.w("Reproductor", "Fallo al encontrar archivo obb", e);
            Toast.makeText(this,
                    "No se han descargado los datos necesarios. " + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (path != null) {
            // Removes the temp copy made in lectura.
            new File(path.getPath()).delete();
        }
        super.onDestroy();
    }
}
