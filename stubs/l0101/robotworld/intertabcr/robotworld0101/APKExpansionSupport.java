// Stand-in for Google's APK expansion zip library (APKExpansionSupport), which no registry here
// serves: it opens the app's expansion file in external storage. Written from Reproductor's call.
package l0101.robotworld.intertabcr.robotworld0101;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    // Opens main.<mainVersion>.<package>.obb in Android/obb/<package>/; a patch file is not read.
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String paquete = ctx.getPackageName();
        File carpeta = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + paquete);
        return new ZipResourceFile(new File(carpeta, "main." + mainVersion + "." + paquete + ".obb"));
    }
}
