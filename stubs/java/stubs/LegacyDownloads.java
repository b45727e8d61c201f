package stubs;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the host's DownloadManager, as Android gives it to an app of the old target SDK:
 * download ids start at 1 (the download provider's row ids), and a request may go to any folder
 * under external storage (the app asks for its root, ""), where Robolectric's shadows number from 0
 * and take only the standard directories. Registered in robolectric.properties.
 */
public class LegacyDownloads {

	@Implements(DownloadManager.class)
	public static class Manager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			return super.enqueue(request) + 1;
		}

		@Override
		public DownloadManager.Request getRequest(long id) {
			return super.getRequest(id - 1);
		}
	}

	@Implements(DownloadManager.Request.class)
	public static class Request extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File base = Environment.getExternalStoragePublicDirectory(dirType);
			// A failed mkdirs is ignored here, where Android throws IllegalStateException.
			base.mkdirs();
			setDestinationFromBase(base, subPath);
			return request;
		}
	}
}
