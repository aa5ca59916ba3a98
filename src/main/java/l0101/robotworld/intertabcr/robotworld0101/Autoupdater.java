/*
 * Checks a remote JSON document for a newer build of the installed app and, on request, downloads
 * that build's APK and opens the system package installer on it. The constructor reads the
 * installed version code and name. DownloadData fetches and parses the JSON on a worker thread,
 * stores the latest code, name and download address, and then posts its callback to the main
 * thread, where isNewVersionAvailable and the getters can be read. InstallNewVersion needs a
 * finished DownloadData first, because it streams from the stored download address. Without that
 * address the failure is only logged.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Autoupdater {

    // Documento JSON con la ultima version: {"versionCode":2,"versionName":"1.1","downloadURL":"http://..."}
    String direccion_info = "http://servidor.example/ws/ultima_version.json";

    private Context context;
    /**
     * Bound to the main looper so that callbacks posted from the worker threads run on the UI
     * thread, where views are touched and startActivity is called.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both codes are 0 until they are filled: the current code by the constructor, the latest code
     * by DownloadData. A failed read leaves 0 in place.
     */
    private int currentVersionCode, latestVersionCode;
    private String currentVersionName, latestVersionName, downloadURL;

    public Autoupdater(Context context) {
        this.context = context;
        // If the package lookup throws, the current code stays 0 and the name stays null, so any
        // fetched latest code above 0 then counts as new.
        try {
            PackageInfo pckginfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = pckginfo.versionCode;
            currentVersionName = pckginfo.versionName;
        } catch (Exception e) {
            Log.e("Autoupdater", "Error al leer la version instalada", e);
        }
    }

    public void DownloadData(final Runnable alTerminar) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream datos = new ByteArrayOutputStream();
                    copiar(new URL(direccion_info).openStream(), datos);
                    JSONObject info = new JSONObject(datos.toString("UTF-8"));
                    latestVersionCode = info.getInt("versionCode");
                    latestVersionName = info.getString("versionName");
                    downloadURL = info.getString("downloadURL");
                } catch (Exception e) {
                    Log.e("Autoupdater", "Error al obtener la ultima version", e);
                }
                // Posted outside the try, so the callback runs even when the fetch or the parse
                // fails. In that case the latest fields keep their earlier values, which are 0 and
                // null on the first run.
                handler.post(alTerminar);
            }
        }.start();
    }

    /**
     * Only the integer codes are compared: installed 1 and JSON 2 gives true, and equal or lower
     * gives false. The version names play no part.
     */
    public boolean isNewVersionAvailable() {
        return latestVersionCode > currentVersionCode;
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public void InstallNewVersion(final Runnable alTerminar) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The fixed name in the external storage root means each install overwrites
                    // the previous download.
                    final File apk = new File(Environment.getExternalStorageDirectory(), "actualizacion.apk");
                    copiar(new URL(downloadURL).openStream(), new FileOutputStream(apk));
                    // The installer is started on the main thread only after copiar has written
                    // and closed the whole file. FLAG_ACTIVITY_NEW_TASK lets context be a
                    // non-Activity context.
                    handler.post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            if (alTerminar != null) {
                                alTerminar.run();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed download only logs: the installer is not opened and alTerminar is
                    // never run.
                    Log.e("Autoupdater", "Error al descargar la nueva version", e);
                }
            }
        }.start();
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then closes both streams. If a read or
     * write throws, the closes are skipped.
     */
    private static void copiar(InputStream input, OutputStream output) throws java.io.IOException {
        byte[] data = new byte[4096];
        int count;
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }
        input.close();
        output.close();
    }
}
