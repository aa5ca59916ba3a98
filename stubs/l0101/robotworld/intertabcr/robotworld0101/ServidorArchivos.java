// Stand-in for the app's server servidor.example, which can't be reached here: a small HTTP
// server on 127.0.0.1 that serves the files of one folder by their path (the data file, the
// version info, the APK), and answers 404 for any other path. Starting it points the JVM's HTTP
// proxy setting at it, as a device's proxy would be, so the app's addresses stay as written.
package l0101.robotworld.intertabcr.robotworld0101;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServidorArchivos {

    private final HttpServer servidor;

    public ServidorArchivos(final File carpeta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange intercambio) throws IOException {
                File archivo = new File(carpeta, intercambio.getRequestURI().getPath());
                if (archivo.isFile()) {
                    intercambio.sendResponseHeaders(200, archivo.length());
                    try (OutputStream salida = intercambio.getResponseBody()) {
                        Files.copy(archivo.toPath(), salida);
                    }
                } else {
                    intercambio.sendResponseHeaders(404, -1);
                }
                intercambio.close();
            }
        });
        servidor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    public void detener() {
        servidor.stop(0);
    }
}
