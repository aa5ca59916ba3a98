// Stand-in for Google's APK expansion zip library (ZipResourceFile), which no registry here
// serves: reads the entries of an expansion file, a zip whose media entries are stored
// uncompressed. Written from Reproductor's calls.
package l0101.robotworld.intertabcr.robotworld0101;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final File archivo;
    private final ZipFile zip;

    public ZipResourceFile(File archivo) throws IOException {
        this.archivo = archivo;
        this.zip = new ZipFile(archivo);
    }

    // The entry's bytes, or null where the file has no such entry.
    public InputStream getInputStream(String nombre) throws IOException {
        ZipEntry entrada = zip.getEntry(nombre);
        return entrada == null ? null : zip.getInputStream(entrada);
    }

    // A descriptor over a stored entry's bytes inside the file; null for a missing or compressed one.
    public AssetFileDescriptor getAssetFileDescriptor(String nombre) throws IOException {
        ZipEntry entrada = zip.getEntry(nombre);
        if (entrada == null || entrada.getMethod() != ZipEntry.STORED) {
            return null;
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY),
                inicioDatos(nombre), entrada.getSize());
    }

    // Where an entry's data starts: its local header's place from the central directory, plus that header.
    private long inicioDatos(String nombre) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(archivo, "r")) {
            long fin = raf.length() - 22;
            while (leer(raf, fin, 4) != 0x06054b50L) {
                fin--;
            }
            long pos = leer(raf, fin + 16, 4);
            for (long i = leer(raf, fin + 10, 2); i > 0; i--) {
                byte[] leido = new byte[(int) leer(raf, pos + 28, 2)];
                raf.seek(pos + 46);
                raf.readFully(leido);
                if (new String(leido, StandardCharsets.UTF_8).equals(nombre)) {
                    long local = leer(raf, pos + 42, 4);
                    return local + 30 + leer(raf, local + 26, 2) + leer(raf, local + 28, 2);
                }
                pos += 46 + leido.length + leer(raf, pos + 30, 2) + leer(raf, pos + 32, 2);
            }
        }
        throw new IOException("No existe " + nombre);
    }

    // Little-endian number of 2 or 4 bytes at pos.
    private static long leer(RandomAccessFile raf, long pos, int bytes) throws IOException {
        raf.seek(pos);
        long valor = 0;
        for (int i = 0; i < bytes; i++) {
            valor |= (long) raf.read() << (8 * i);
        }
        return valor;
    }
}
