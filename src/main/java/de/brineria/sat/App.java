package de.brineria.sat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * The application: keeps its context for classes without one and offers small helpers for files,
 * pictures and GPS.
 */
public class App extends Application {
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * True when the GPS provider is on. Otherwise a dialog asks the user to switch it on and offers
	 * the location settings.
	 */
	public static boolean checkGPS(final Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.gps_off_title).setMessage(R.string.gps_off_text)
				.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
		return false;
	}

	/**
	 * Loads a picture from a path or a file:// URI, sampled down by powers of two to about the given
	 * size. Null when it can't be read.
	 */
	public static Bitmap compressImage(String path, int width, int height) {
		if (path.startsWith("file:")) {
			path = Uri.parse(path).getPath();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the picture as JPEG to out, scaled to fit within width x height.
	 */
	public static void compressPOIImage(String path, File out, int width, int height) throws FileNotFoundException {
		Bitmap bitmap = compressImage(path, width, height);
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		FileOutputStream os = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getMimeType(String path) {
		return URLConnection.guessContentTypeFromName(path);
	}
}
