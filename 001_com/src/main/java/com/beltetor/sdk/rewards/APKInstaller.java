/*
 * Downloads an application package in the background and launches it, updating an optional
 * progress bar and percentage label. download splits the stored URL into the package source and
 * extra download arguments, then starts an APKInstallTask with them. The task either opens a
 * market link directly or streams the bytes to a randomly named file in the external cache,
 * falling back to internal storage. When arguments were given, it records them in DBAdapterAppData
 * against the package name. onPostExecute then starts the resulting view or install intent and
 * closes the DownloadHelper.
 */
package com.beltetor.sdk.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.utilities.DownloadHelper;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.UUID;

public class APKInstaller
{
	private ProgressBar mProgressBar;
	private TextView mDownloadTextView;
	private GetJarContext mGjContext;
	private String mDownloadUrl = "";

	private Logger log = new Logger(this);

	/**
	 * The progress bar and label are optional, since every UI update checks each for null; only
	 * the context and a non-empty URL are required.
	 */
	public APKInstaller(ProgressBar progressbar, TextView textview, GetJarContext gjcontext, String url)
	{
		if (gjcontext == null)
			throw new IllegalArgumentException("'gjcontext' can not be null");
		if (url == null || url.length() <= 0)
			throw new IllegalArgumentException("'url' can not be null or empty");

		this.mProgressBar = progressbar;
		this.mDownloadTextView = textview;
		this.mGjContext = gjcontext;
		this.mDownloadUrl = url;
	}

	public void download()
	{
		// Utility.parseUrl supplies the "apkUri" and "downloadArgs" parts; doInBackground treats
		// null or empty arguments as none.
		Map<String, String> urlParts = Utility.parseUrl(this.mDownloadUrl);
		String url = urlParts.get("apkUri");

		String extra = urlParts.get("downloadArgs");
		Bundle params = new Bundle();
		params.putString("apkUri", url);
		params.putString("downloadArgs", extra);

		new APKInstallTask().execute(params);
	}

	/*
	 * Cache directory on external storage, created if missing
	 */
	private File getExternalCacheLocation()
	{
		File cacheDir = new File(Environment.getExternalStorageDirectory(), "getjar" + File.separator + "cache");
		// The mkdirs result is ignored; doInBackground checks canWrite on the returned directory
		// before writing there.
		cacheDir.mkdirs();
		return cacheDir;
	}

	private class APKInstallTask extends AsyncTask<Bundle, Integer, Intent>
	{
		DownloadHelper downloadHelper = null;
		/**
		 * Set once a launchable result is expected; onPostExecute starts an activity only when it
		 * is true.
		 */
		private boolean goodDL = false;

		@Override
		protected void onPreExecute()
		{
			try
			{
				if (mProgressBar != null)
				{
					// Progress is reported as a percentage, so the bar's range is fixed at 0 to
					// 100.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(0);
				}

				if (mDownloadTextView != null)
					mDownloadTextView.setText("0%");
			}
			catch (Throwable t)
			{
				Log.v("SDK", "exception:" + t.getLocalizedMessage());
			}
		}

		@Override
		protected Intent doInBackground(Bundle... params)
		{
			if (params != null && params.length > 0)
			{
				try
				{
					String apkUri = params[0].getString("apkUri");
					String downloadArgs = params[0].getString("downloadArgs");

					Intent retVal = null;
					File destFile = null;
					FileOutputStream fos = null;

					log.verbose(String.format("INSTALLING URI:'%1$s' ARGS:'%2$s'", apkUri, downloadArgs));

					/*
					 * If the uri we're fetching from is actually a market uri, then just open
					 * that market uri with android and return. (The download process will
					 * happen in the intent that is hosting the Android market)
					 */

					downloadHelper = new DownloadHelper(apkUri);
					String byteSourceUri = downloadHelper.getByteSourceUri();

					if (DownloadHelper.isMarketURL(byteSourceUri))
					{
						this.goodDL = true; // Go ahead and pretend we downloaded so we open an intent

						if (downloadArgs != null && downloadArgs.length() > 0)
						{
							String apkPackage = null;

							// When no "?" is present, indexOf returns -1 and the whole URI is
							// split. For a query such as "id=com.example.app&ref=a", the id pair
							// gives apkPackage "com.example.app". The key match ignores case,
							// pairs without "=" are skipped, and a repeated id keeps the last
							// value.
							int is = byteSourceUri.indexOf("?");
							String afterQuestion = byteSourceUri.substring(is + 1);
							String[] pairs = afterQuestion.split("&");
							for (String pair : pairs)
							{
								String[] pare = pair.split("=");
								if (pare[0].equalsIgnoreCase("id") && pare.length >= 2)
								{
									apkPackage = pare[1];
								}
							}

							// If the market URL we're loading contains the packagename
							// we can then store our data against the apkPackages
							//
							if (apkPackage != null && apkPackage.length() > 0)
							{
								DBAdapterAppData dbConn = null;

								try
								{
									dbConn = new DBAdapterAppData(mGjContext.getApplicationContext());

									// LogEvent later looks these arguments up through
									// DBAdapterAppData by package name; the connection is closed
									// in finally even if the upsert throws.
									dbConn.downloadArgsUpsert(apkPackage, downloadArgs);
								}
								finally
								{
									if (dbConn != null)
										dbConn.close();
								}
							}
							else
								return null; // If we couldn't find the url to hook our
												// downloadArgs up to, then really, this DL
												// isn't going to help us.
						}

						// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from
						// the application context rather than from an activity.
						retVal = new Intent(Intent.ACTION_VIEW, Uri.parse(byteSourceUri));
						retVal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					else
					{
						// The helper may already hold an open stream from resolving the source
						// URI; init opens one only when none exists.
						if (downloadHelper.getInStream() == null)
							downloadHelper.init();

						/*
						 * Create random name for temporary apk file
						 */
						final String uuid = UUID.randomUUID().toString();
						// A random UUID name keeps repeated downloads from overwriting one
						// another's file.
						final String apkName = uuid + ".apk";

						int totalBytesToRead = downloadHelper.getBytesTotal();
						// Bytes the helper has already consumed count toward progress from the
						// start.
						int totalBytesRead = downloadHelper.getBytesAlreadyRead();

						log.debug("APK Size:" + totalBytesToRead);

						if (totalBytesToRead <= 0)
							return null; // If we can't determine the size of the download, assume we failed

						this.goodDL = true;

						try
						{
							/*
							 * Create a file for the temporary APK
							 */
							File cacheDirectory = getExternalCacheLocation();

							File checkApkFile = new File(cacheDirectory, apkName);

							/*
							 * Check if external storage is writeable
							 */
							if (cacheDirectory.canWrite() == true)
							{
								destFile = checkApkFile;
								fos = new FileOutputStream(destFile);
							}
							else
							{
								// Cache internally
								destFile = new File(mGjContext.getApplicationContext().getFilesDir(), apkName);
								// destFile is built from getFilesDir and the same name, so it
								// points at the file openFileOutput writes, which the install
								// intent later references.
								fos = mGjContext.getApplicationContext().openFileOutput(apkName, Context.MODE_WORLD_READABLE);
							}

							log.verbose(String.format("APK cache file created: '%1$s'", destFile.getAbsolutePath()));

							/*
							 * Do the download
							 */
							double totalProgress;

							// Example: 512 of 2048 bytes already read gives 25.0, published as 25.
							totalProgress = ((double) totalBytesRead / (double) totalBytesToRead) * 100;

							publishProgress((int) totalProgress);

							// count starts as the number of bytes the helper already read, so the
							// loop's first write emits those from the shared buffer; a first chunk
							// is fetched here only when nothing has been read yet.
							int count = totalBytesRead;
							if (count <= 0)
							{
								count = downloadHelper.getInStream().read(downloadHelper.getBuffer());
								totalBytesRead += count;

								totalProgress = ((double) totalBytesRead / (double) totalBytesToRead) * 100;

								publishProgress((int) totalProgress);
							}

							// read returns -1 at end of stream, which ends the loop before that
							// value is written.
							while ((count != -1))
							{
								fos.write(downloadHelper.getBuffer(), 0, count);
								count = downloadHelper.getInStream().read(downloadHelper.getBuffer());
								totalBytesRead += count;

								totalProgress = ((double) totalBytesRead / (double) totalBytesToRead) * 100;

								publishProgress((int) totalProgress);
							}

							// Casting to int truncates, so a final 100 is published explicitly to
							// leave the UI full.
							publishProgress(100);

							if (downloadArgs != null && downloadArgs.length() > 0)
							{
								// The package name comes from the downloaded archive itself, since
								// a non-market URI does not carry it.
								PackageInfo packInfo = mGjContext.getApplicationContext().getPackageManager().getPackageArchiveInfo(destFile.getAbsolutePath(), PackageManager.GET_META_DATA);

								String packageName = packInfo.packageName;
								DBAdapterAppData dbConn = null;

								try
								{
									dbConn = new DBAdapterAppData(mGjContext.getApplicationContext());

									dbConn.downloadArgsUpsert(packageName, downloadArgs);
								}
								finally
								{
									if (dbConn != null)
										dbConn.close();
								}
							}
						}
						catch (Exception ex)
						{
							// Drop the partial download
							if (destFile != null)
								destFile.delete();
							throw ex;
						}
						finally
						{
							if (fos != null)
							{
								try
								{
									fos.flush();
									fos.close();
								}
								catch (Exception e)
								{
									// A failed flush or close leaves a truncated APK: drop it
									destFile.delete();
									throw e;
								}
							}

							// deleteOnExit only schedules removal for when the VM exits, leaving
							// the file in place for the install intent.
							if (destFile != null)
								destFile.deleteOnExit();
						}

						retVal = new Intent(Intent.ACTION_VIEW);
						// The package-archive MIME type on a file URI makes the system offer its
						// package installer.
						retVal.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");
						retVal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					return retVal;
				}
				catch (Throwable e)
				{
					// Any failure, including rethrown write errors, is logged here and the task
					// returns null.
					log.error("eception:" + e.getLocalizedMessage());
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			try
			{
				// Each update carries one percentage value in values[0].
				int progress = values[0];

				if (mProgressBar != null)
					mProgressBar.setProgress(progress);

				if (mDownloadTextView != null)
				{
					mDownloadTextView.setText(progress + "%");
				}
			}
			catch (Throwable t)
			{
				log.error("eception:" + t.getLocalizedMessage());
			}
		}

		@Override
		protected void onPostExecute(Intent apkIntent)
		{
			try
			{
				// Starting from the application context relies on the NEW_TASK flag set on both
				// kinds of intent.
				if (this.goodDL && mGjContext != null)
					mGjContext.getApplicationContext().startActivity(apkIntent);
			}
			catch (Throwable t)
			{
				log.error("exception:" + t.getLocalizedMessage());
			}
			finally
			{
				// The helper is closed here, after the task finishes, whether or not the activity
				// started.
				if (this.downloadHelper != null)
				{
					try
					{
						this.downloadHelper.close();
					}
					catch (Throwable t)
					{
						log.error("eception:" + t.getLocalizedMessage());
					}
				}
			}
		}
	}
}
