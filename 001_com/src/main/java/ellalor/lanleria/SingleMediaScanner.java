package ellalor.lanleria;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Connects to the media scanner and scans one file.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private final MediaScannerConnection mConnection;
	private final File mFile;

	public SingleMediaScanner(Context context, File file) {
		mFile = file;
		mConnection = new MediaScannerConnection(context, this);
		// Connects at once; the scan starts only in onMediaScannerConnected.
		mConnection.connect();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mFile.getAbsolutePath(), null);
	}

	public void onScanCompleted(String path, Uri uri) {
		// Disconnects after the one scan completes.
		mConnection.disconnect();
	}
}
