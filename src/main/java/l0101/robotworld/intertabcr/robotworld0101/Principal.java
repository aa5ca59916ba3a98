/*
 * Shows a splash screen with the app's version code and name, then decides whether the expansion
 * data file on external storage must be fetched before the Libro activity opens. A size saved in
 * private preferences marks that a download happened, and it is compared with the file's length.
 * If the file is short, the user is asked whether to download it. If the file is absent, the inner
 * AsyncTask downloads it behind a progress dialog. The same task can also fetch the expected size
 * as JSON and save it under the preference key. Independently, an update check starts at the end
 * of onCreate and offers installation through a dialog.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Principal extends Activity {
	
	int tamanodescargabytes = 0;
	/**
	 * Cleared by a touch; the splash loop then stops waiting and opens Libro at its next check.
	 */
	protected boolean _active = true;
	/**
	 * The splash thread sleeps in _controlTime steps, so 2000 ms at 100 ms per step gives about 20
	 * steps before Libro starts.
	 */
	protected int _splashTime = 2000; // time to display the splash screen in
										// ms
	protected int _controlTime = 100;
	Thread splashTread;
	boolean continuar = true;
	TextView txtvVersion, txtvNombreVersion;
	/**
	 * Zero means no download has been recorded; loaded from and saved to the "TAMANOLIBRO"
	 * preference.
	 */
	public long var_tamanolibro = 0;// guardara el tamaño del archivo en bytes
	/**
	 * Used both as the file name inside the obb folder and as the last part of the download URL.
	 */
	String var_nombre_archivo = "main.1.l0101.robotworld.intertabcr.robotworld0101.obb";
	String direccion_android, direccion_descarga = "http://servidor.example/wp-content/uploads/datosrobotword/"
			+ var_nombre_archivo;
	ImageView imgPortada;
	RelativeLayout loadingPanel;
	Context context;
	/**
	 * Created in comenzarActualizar and read again by finishBackgroundDownload when the background
	 * check ends.
	 */
	private Autoupdater updater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);

		txtvVersion = (TextView) findViewById(R.id.txtvVersionAplicacion);
		txtvNombreVersion = (TextView) findViewById(R.id.txtvVersionNombreAplicacion);
		imgPortada = (ImageView) findViewById(R.id.imgPortada);
		loadingPanel = (RelativeLayout) findViewById(R.id.cargaPanel);
		loadingPanel.setVisibility(View.GONE);
		imgPortada.setImageResource(getResources().getIdentifier("portada",
				"drawable", getPackageName()));
		// Per-package folder under Android/obb, ending with a slash so the file name can be joined
		// to it.
		direccion_android = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/obb/" + getPackageName() + "/";// obtenemos la
															// direccion
															// completa para
															// el archivo

		long num_long = 0;
		// The same preference file is written by DownloadTask when a size lookup succeeds.
		SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
		var_tamanolibro = prefs.getLong("TAMANOLIBRO", num_long);// obtenemos
																	// el
																	// tamaño
		// del archivo
		// Codigo para verificar cual fue la versión
		PackageInfo pckginfo = null;
		try {
			pckginfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Principal",
					"Error en verificacion de version de aplicacion: ", e);
		}
		int currentVersionCode = pckginfo.versionCode;
		String currentVersionName = pckginfo.versionName;

		txtvVersion.setText("Versión: " + currentVersionCode);
		txtvNombreVersion.setText("Compilación: " + currentVersionName);
		// splash screen thread
		splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (_active && (waited < _splashTime)) {
						sleep(_controlTime);
						// _active is checked again after each sleep, so a touch during a sleep
						// adds no time and the while test then ends the loop.
						if (_active) {
							waited += _controlTime;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					Intent intent = new Intent(Principal.this, Libro.class);
					startActivity(intent);
					finish();
				}
			}
		};

		// A nonzero stored size sets "usavideos" to 1 and checks the file; a zero size sets it to
		// 0 and goes straight to the splash.
		if (var_tamanolibro != 0) {// si es 0 es porque no hay registro de
			// descarga
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("usavideos", 1);
				editor.apply();
				File file = new File(direccion_android, var_nombre_archivo);
				if (file.exists()) {
					Log.d("Principal", "Si existe el archivo");
					// When online, the stored size is read again and, if it is zero, a size lookup
					// (mode "2") is started before the comparison.
					if (isOnlineNet()) {
						num_long = 0;
						var_tamanolibro = prefs
								.getLong("TAMANOLIBRO", num_long);
						Log.d("Principal",
								"var_tamanolibro es: " + var_tamanolibro);
						if (var_tamanolibro == 0) {
							try {
								// obtener el tamaño del archivo
								DownloadTask downloadTask = new DownloadTask(
										null, Principal.this);
								downloadTask
										.execute(
										"http://servidor.example/ws/obtener_tamanolibro_por_nombre.php?nombrelibro=libro0005",
												"2");
								var_tamanolibro = prefs
										.getLong("TAMANOLIBRO", num_long);
								Log.d("Principal", "Nuevo tamano del libro es: "
										+ var_tamanolibro);
							} catch (Exception error) {
								Log.e("Principal",
										"ERROR EN AYSNCRONICO TAMANO LIBRO:",
										error);
							}
						}
						Log.d("Principal", "Tamano del archivo descargado: "
								+ file.length());
						Log.d("Principal", "Tamano del archivo debe ser:   "
								+ var_tamanolibro);
						// A file shorter than the expected size counts as incomplete: a 5000-byte
						// file against an expected 8000 bytes opens the download prompt, while an
						// equal or larger file starts the splash.
						if (file.length() < var_tamanolibro) {

							showAlertDialog(
									Principal.this,
									"Datos pendientes de descarga",
									"Aun es necesario descargar algunos datos, ¿Deseas descargarlos ahora o más tarde?",
									true);
						} else {
							splashTread.start();
						}
					} else if (file.length() < var_tamanolibro) {
						Log.d("Principal", "Tamano del archivo descargado: "
								+ file.length());
						Log.d("Principal", "Tamano del archivo debe ser:   "
								+ var_tamanolibro);
						showAlertDialog(
								Principal.this,
								"Datos pendientes de descarga.",
								"Aun es necesario descargar algunos datos, se intentará descargar cuando haya acceso a internet.",
								true);
					} else {
						splashTread.start();
					}

				} else {
					// mkdir creates one level only, so Android/obb is created before the package
					// folder inside it.
					File dir = new File(direccion_android);
					File dirobb = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/Android/obb/");
					if (!dirobb.exists())// si directorio no existe lo creamos
												// sino no necesitamos nada
					{
						dirobb.mkdir();
					}
					if (!dir.exists())// si directorio no existe lo creamos
										// sino no necesitamos nada
					{
						dir.mkdir();
					}
					// The dialog starts indeterminate; onPreExecute turns it into a 0 to 100 bar
					// that follows the published percentages.
					ProgressDialog mProgressDialog = new ProgressDialog(
							Principal.this);
					mProgressDialog
							.setMessage(" Descargando Archivos, por favor espere");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(false);

					// execute this when the downloader must be fired
					final DownloadTask downloadTask = new DownloadTask(
							mProgressDialog, Principal.this);
					// Mode "1" downloads the data file into the package obb folder.
					downloadTask.execute(direccion_descarga, "1");

					mProgressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									downloadTask.cancel(true);
								}
							});

				}
			} catch (Exception e) {
				Log.e("Principal",
						"ERROR CREACION DE CARPETAS Y LLAMADA A DESCARGA DE DATOS",
						e);
			}
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("usavideos", 0);
			editor.apply();
			splashTread.start();
		}
		// Runs on every branch, after the splash or download decision has been made.
		comenzarActualizar();
	}

	/**
	 * Given to Autoupdater.DownloadData and run when its check finishes. It hides the loading
	 * panel, and if a newer version exists it shows the current and latest name(code) pairs.
	 * Accept shows the panel again and calls InstallNewVersion; Cancel only closes the dialog.
	 */
	private Runnable finishBackgroundDownload = new Runnable() {
		public void run() {
			loadingPanel.setVisibility(View.GONE);
			if (updater.isNewVersionAvailable()) {

				String msj = "Nueva Version Disponible ";
				msj += "\nSu Versión: " + updater.getCurrentVersionName() + "("
						+ updater.getCurrentVersionCode() + ")";
				msj += "\nÚltima Versión: " + updater.getLatestVersionName()
						+ "(" + updater.getLatestVersionCode() + ")";
				msj += "\n¿Desea Actualizar?";
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setMessage(msj);
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								loadingPanel.setVisibility(View.VISIBLE);
								updater.InstallNewVersion(null);
							}
						});
				dialog.show();
			} else {
				Log.d("Principal", "No Hay actualizaciones");
			}
		}
	};

	private void comenzarActualizar() {

		// Stored so finishBackgroundDownload can build its dialog on this activity.
		context = Principal.this;
		updater = new Autoupdater(Principal.this);
		// Stays visible until finishBackgroundDownload hides it.
		loadingPanel.setVisibility(View.VISIBLE);
		updater.DownloadData(finishBackgroundDownload);

	}

	public void showAlertDialog(Context context, String title,
			String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The exact title "Datos pendientes de descarga." (with the period) gives only Aceptar.
		// Any other title gives "Más tarde" and "Descargar"; status picks the success or fail
		// icon.
		if (title.equals("Datos pendientes de descarga.")) {
			// Setting Neutral Button
			builder.setNeutralButton("Aceptar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		} else {
			builder.setNeutralButton("Más tarde ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setPositiveButton("Descargar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The partial file is deleted and the folders are recreated, then the
							// same mode "1" download as in onCreate starts from zero bytes.
							File file = new File(direccion_android,
									var_nombre_archivo);
							file.delete();

							File dir = new File(direccion_android);
							File dirobb = new File(Environment
									.getExternalStorageDirectory().getPath()
									+ "/Android/obb/");
							if (!dirobb.exists())// si directorio no existe lo
																// creamos
														// sino no necesitamos
														// nada
							{
								dirobb.mkdir();
							}
							if (!dir.exists())// si directorio no existe lo
													// creamos
													// sino no necesitamos nada
							{
								dir.mkdir();
							}
							ProgressDialog mProgressDialog = new ProgressDialog(
									Principal.this);
							mProgressDialog
									.setMessage("Descargando Archivos, por favor espere");
							mProgressDialog.setIndeterminate(true);
							mProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setCancelable(false);

							// execute this when the downloader must be fired
							final DownloadTask downloadTask = new DownloadTask(
									mProgressDialog, Principal.this);
							downloadTask.execute(direccion_descarga, "1");

							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											downloadTask.cancel(true);
										}
									});

						}
					});
		}

		// set pop up message
		builder.setMessage(message);// pop up message
		// set icon for pop up message
		builder.setIcon((status) ? R.drawable.success : R.drawable.fail);
		builder.setTitle(title);// titulo pop up
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return;
	}

	/**
	 * sUrl[0] is the URL and sUrl[1] the mode: "2" looks up the expected size, "1" downloads the
	 * file. The task returns null on success, and error text otherwise, which onPostExecute shows
	 * in a toast.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock mWakeLock;
		ProgressDialog mProgressDialog;
		int contador_descarga = 0;

		public DownloadTask(ProgressDialog mProgressDialog, Context context) {
			this.mProgressDialog = mProgressDialog;
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			String NombreArchivo = var_nombre_archivo,// nombre
																						// del
																						// archivo
																						// a
																						// descargar
					cadena = sUrl[0];
			// "2": obtener el tamano del libro
			if (sUrl[1].equals("2")) {
				try {// aqui entraremos para obtener el tamano del libro
					URL url = new URL(cadena);// url
					Log.d("Principal", "Entra para descargar datos del tamano del libro");
					connection = (HttpURLConnection) url.openConnection();
					connection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
					connection.connect();
					Log.d("Principal", "Conecta a pagina");
					// datos en el servidor...
					int respuesta = connection.getResponseCode();
					StringBuilder result = new StringBuilder();
					if (respuesta == HttpURLConnection.HTTP_OK) {
						InputStream in = new BufferedInputStream(
								connection.getInputStream());
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						String line;
						while ((line = reader.readLine()) != null) {
							result.append(line);
						}

						// Interpretar JSON
						JSONObject respuestaJSON = new JSONObject(
								result.toString()); // Creo un JSONObject a
														// partir del JSON

						String resultJSON_estado = respuestaJSON
								.getString("estado");// estado 1 ok, 2 error no
														// existe datos
						String resultJSON_datos = respuestaJSON
								.getString("datos");// tamaño del libro

						int num_estado = Integer.parseInt(resultJSON_estado);
						long num_datos = Long.parseLong(resultJSON_datos);

						Log.d("Principal", "Estado: " + num_estado
								+ " y tamano es: " + num_datos);

						if (num_estado == 1) {
							var_tamanolibro = num_datos;
							SharedPreferences prefs = getSharedPreferences(
									"MisPreferencias", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("TAMANOLIBRO", var_tamanolibro);
							editor.apply();
							Log.d("Principal", "Se guarad tamano del libro");

						} else if (num_estado == 2) {
							Log.d("Principal", "No existe esa Licencia");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();

				} catch (JSONException e) {
					e.printStackTrace();

				}
			}

			// "1": descarga del archivo
			if (sUrl[1].equals("1")) {
				try {
					URL url = new URL(sUrl[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();

					// expect HTTP 200 OK, so we don't mistakenly save error
					// report
					// instead of the file

					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return "Servidor HTTP dice: "
								+ connection.getResponseCode() + " "
								+ connection.getResponseMessage();
					}

					// this will be useful to display download percentage
					int fileLength = connection.getContentLength();
					// esta parte indicara el tamaño del archivo

					// download the file
					input = connection.getInputStream();
					// ------- Aqui debemos ponerle la ruta a descargar el
					// archivo...
					String direccion = Environment
							.getExternalStorageDirectory().getPath()
							+ "/Android/obb/l0101.robotworld.intertabcr.robotworld0101/";
					output = new FileOutputStream(direccion + NombreArchivo);
					byte data[] = new byte[1024];

					long total = 0;
					int count;
					// Copies in 1 KB blocks. The product is taken in long before dividing, so
					// 512000 of 1024000 bytes gives 51200000 / 1024000 = 50 percent without int
					// overflow.
					while ((count = input.read(data)) != -1) {
						// allow canceling with back button
						if (isCancelled()) {
							// After cancel, AsyncTask calls onCancelled instead of onPostExecute,
							// so no toast is shown for this return.
							input.close();
							return null;
						}
						total += count;
						// publishing the progress....
						if (fileLength > 0) // only if total length is known
						{
							publishProgress((int) (total * 100 / fileLength));
						}
						output.write(data, 0, count);

					}
				} catch (Exception e) {
					return e.toString();
				} finally {
					// Closes output before input and ignores close errors; the connection is then
					// dropped on every exit path.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}
			}
			// Mode "2" always ends here, whether the lookup worked or not.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running during the transfer even if the screen
			// turns off; it is released in onPostExecute.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);

			Log.d("Principal", "Carga del progreso");
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after a non-cancelled run; a null result means success.
			mWakeLock.release();
			mProgressDialog.dismiss();
			Log.d("Principal", "Archivo descargado");

			if (result != null)
				Toast.makeText(context, "Error en la descarga: " + result,
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "Archivo descargado",
						Toast.LENGTH_SHORT).show();
		}

	}

	public Boolean isOnlineNet() {
		try {
			// Sends one ping packet as a shell process; exit status 0 means a reply came back, and
			// any exception makes the method return false.
			Process p = Runtime.getRuntime().exec("ping -c 1 www.google.com");
			// el ping termina con 0 si hubo respuesta
			int val = p.waitFor();
			boolean reachable = (val == 0);

			if (!reachable && !continuar) {
				// sin respuesta: se continua con el hilo de presentacion
				Principal pri = new Principal();// instanciamos
				pri.splashTread.start();// corremos el hilo
			}
			return reachable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		// si algo falla regresar un false (no hay señal)
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On press, a running splash is told to stop so its finally block opens Libro. Otherwise,
		// for example while the download prompt is shown, Libro opens here directly. Returning
		// true consumes the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (splashTread.isAlive()) {
				_active = false;// el hilo de presentacion abre el libro
			} else {
				Intent intent = new Intent(Principal.this, Libro.class);
				startActivity(intent);
				finish();
			}
		}
		return true;
	}
}
