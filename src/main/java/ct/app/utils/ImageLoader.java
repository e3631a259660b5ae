package ct.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.taltetia.TalteTiaUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the UI thread. A picture is set only while the view's tag still equals its
 * url, so a view reused for another url keeps the newer one; on failure the view keeps what it
 * shows. Requests follow the api.base.url setting, like every other request of the app.
 */
public class ImageLoader {
	/**
	 * Two threads are shared by every loader, so at most two downloads run at once.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Context context;

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed or undecodable download leaves the view as it is.
				if (bitmap != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The check runs on the UI thread. Callers must set the view's tag to
							// the url first, or nothing is shown.
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}

	private Bitmap download(String url) {
		HttpURLConnection con = null;
		try {
			// A relative url throws here and is treated as a failure.
			con = (HttpURLConnection) TalteTiaUtils.resolveURL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setInstanceFollowRedirects(true);
			InputStream in = con.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
