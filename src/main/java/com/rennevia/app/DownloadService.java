package com.rennevia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Log;

import com.rennevia.app.Download.State;
import com.rennevia.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example:
 * <pre>

private ServiceConnection serviceConnection = new ServiceConnection() {
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = (DownloadServiceBinder) binder;
		
		final String url = "http://files.example/download";
		
		Download d = service.getDownload(url);
		
		if (d == null) { // do not download twice!
			startService(new Intent(ctx, DownloadService.class));
			service.enqueue(url, ctx.getCacheDir().getAbsolutePath(), ctx.getFilesDir().getAbsolutePath());
		} else if (d.isActive()) {
			return; // download is active
		} else if (new File(d.getPath()).exists()) {
			// file has been successfully downloaded
			return;
		} 
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
}

 * </pre>
 * Manifest declaration:
 * <pre>
&lt;service android:name="com.rennevia.app.DownloadService" android:enabled="true" /&gt;
 * </pre>
 */

public class DownloadService extends Service {
	
    /**
     * These action and broadcast strings carry a different package prefix than this class;
     * receivers must match them exactly.
     */
    public static final String ACTION_DOWNLOAD               = "com.afrogleap.app.DownloadService.DOWNLOAD_MAP";

    public static final String BROADCAST_DOWNLOAD_QUEUED     = "com.afrogleap.app.DownloadService.DOWNLOAD_QUEUED";
    public static final String BROADCAST_DOWNLOAD_STARTED    = "com.afrogleap.app.DownloadService.DOWNLOAD_STARTED";
    public static final String BROADCAST_DOWNLOAD_PROGRESS   = "com.afrogleap.app.DownloadService.DOWNLOAD_PROGRESS";
    public static final String BROADCAST_DOWNLOAD_FINISHED   = "com.afrogleap.app.DownloadService.DOWNLOAD_FINISHED";
    public static final String BROADCAST_DOWNLOAD_ERROR      = "com.afrogleap.app.DownloadService.DOWNLOAD_ERROR";

    public static final long ERROR = -1;

    public static final String EXTRA_DOWNLOAD_ID  = "ID";
    public static final String EXTRA_URL          = "URL";
    public static final String EXTRA_DIR          = "DIR";
    public static final String EXTRA_PATH         = "PATH";
    public static final String EXTRA_PROGRESS     = "PROGRESS";
    public static final String EXTRA_ERROR_REASON = "REASON";

    private static final String TAG = DownloadService.class.getSimpleName();
    
	private static final String LOCK_NAME_STATIC = "com.afrogleap.app.DownloadService.lock";
	
    /**
     * Guards the check-then-insert in enqueue and the search-then-remove in removeDownload so two
     * callers cannot race on the same URL.
     */
    private static Object lock = new Object();

	/**
	 * Static, so entries outlive a single service instance while the process lives. Keys are
	 * taken from nextId under the lock, so no two entries share one.
	 */
	private static ConcurrentHashMap<Long, Download> downloads = new ConcurrentHashMap<Long, Download>();
	private static long nextId = 0;

	/**
	 * Synchronized access to a static WakeLock instance.
	 */
	private static synchronized WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr
			        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// Reference counted: every acquire must be matched by exactly one release, which each
			// exit of onHandleQueuedDownload does.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	private volatile static WakeLock lockStatic = null;
	private Looper serviceLooper;
	private ServiceHandler serviceHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		// Downloads run one at a time on this background thread, in the order they were enqueued.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
	}

	@Override
	public void onDestroy() {
		// The downloads already queued still run, then the thread ends.
		serviceLooper.quitSafely();
		super.onDestroy();
	}


	/**
	 * Hook so subclasses can supply a different Downloader.
	 */
	protected Downloader getDownloader(String url, String dir) {
		return new Downloader(url, dir);
    }

	/**
	 * Runs on the handler thread; holds a partial wake lock for the whole download so the CPU
	 * stays awake.
	 */
	protected void onHandleQueuedDownload(final long downloadId) {
		getLock(getApplicationContext()).acquire();
		
		final Download download = downloads.get(downloadId);
		if (download == null) {
			Log.e(TAG, "Could not start download. Download entry is missing. ID=" + downloadId);
			// Released here because this early return skips the finally block below.
			getLock(getApplicationContext()).release();
			return;
		}

		final String dir;
		// With a temp dir the file is fetched there and copied to the dest dir on finish;
		// otherwise it is written straight to the dest dir.
		if (TextUtils.isEmpty(download.getTempDir())) {
			dir = download.getDestDir();
        } else {
			dir = download.getTempDir();
		}

		Downloader downloader = getDownloader(download.getUrl(), dir);
		try {
			downloader.setListener(new Downloader.ProgressListener() {
				
			    private float lastPercentRounded = 0f;

			    @Override
			    public void onStart(final String filename, final long total) {
			    	// download started
			    	
			    	download.setFilename(filename);
			    	download.setTotal(total);
			    	download.setState(State.started);
			    	
			    	Bundle bundle = new Bundle();
			    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
			    	bundle.putString(EXTRA_URL, download.getUrl());
			    	bundle.putString(EXTRA_DIR, dir);
			    	broadcast(BROADCAST_DOWNLOAD_STARTED, bundle);
			    }

			    @Override
			    public void onProgress(final float percent, final long bytes) {
			    	// there is progress loaded
			    	
			    	download.setBytes(bytes);
			    	download.setState(State.progress);
			    	
			    	// Broadcasts only when progress moved more than 0.1 past the last broadcast
			    	// value, e.g. 0.05 then 0.16 sends one update.
			    	if (percent - lastPercentRounded > 0.1) {
			    		lastPercentRounded = percent;
			    		
				    	Bundle bundle = new Bundle();
				    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
				    	bundle.putString(EXTRA_URL, download.getUrl());
				    	bundle.putString(EXTRA_DIR, dir);
				    	bundle.putFloat(EXTRA_PROGRESS, lastPercentRounded);
				    	broadcast(BROADCAST_DOWNLOAD_PROGRESS, bundle);
			    	}
			    }

				@Override
				public void onFinish(final String path) {
					Log.d(TAG, "Finished download Id=" + downloadId + " path=" + path);
					handleDownloadFinish(downloadId, download, path);
			    }
			});
			
			downloader.download();

		} catch (DownloadException e) {
			download.setState(State.error);
			
			Bundle bundle = new Bundle();
	    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
	    	bundle.putString(EXTRA_URL, download.getUrl());
	    	bundle.putString(EXTRA_DIR, dir);
	    	bundle.putSerializable(EXTRA_ERROR_REASON, e.getReason());
	    	broadcast(BROADCAST_DOWNLOAD_ERROR, bundle);

			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			getLock(this.getApplicationContext()).release();
		}
	}

    private void handleDownloadFinish(long downloadId, Download download, final String downloadPath) {
	    // Copies the temp file into the dest dir under the same name, then deletes the temp copy.
	    // On IOException the download fails with an error broadcast, so enqueue can retry it.
	    if (!TextUtils.isEmpty(download.getTempDir())) {
	    	File in = new File(downloadPath);
	    	File out = new File(download.getDestDir(), in.getName());

	    	FileInputStream stream = null;
	    	FileOutputStream output = null;

	    	try {
	    		stream = new FileInputStream(in);
	    		output = new FileOutputStream(out);

	    		long copy = IOUtils.copyLarge(stream, output);
	    		Log.v(TAG, "Bytes copied : " + copy);
	    	     	
	    		// set cached file
	    		String cachedFilePath = out.getAbsolutePath();
	    		download.setPath(cachedFilePath);
	    		download.setState(State.finished);

		    	Bundle bundle = new Bundle();
		    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
		    	bundle.putString(EXTRA_URL, download.getUrl());
		    	bundle.putString(EXTRA_DIR, download.getDestDir());
		    	bundle.putString(EXTRA_PATH, download.getPath());
		    	broadcast(BROADCAST_DOWNLOAD_FINISHED, bundle);

		    	// Deleted only after the copy succeeded and the finish broadcast went out.
		    	in.delete();
	                   
	    	} catch (IOException e) {
	    		Log.e(TAG, Log.getStackTraceString(e));
	    		download.setState(State.error);

		    	Bundle bundle = new Bundle();
		    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
		    	bundle.putString(EXTRA_URL, download.getUrl());
		    	bundle.putString(EXTRA_DIR, download.getDestDir());
		    	bundle.putSerializable(EXTRA_ERROR_REASON, DownloadException.Reason.other);
		    	broadcast(BROADCAST_DOWNLOAD_ERROR, bundle);
	    	} finally {
	    		IOUtils.closeQuietly(stream);
	    		IOUtils.closeQuietly(output);
	    	}

        } else {
    		download.setPath(downloadPath);
    		download.setState(State.finished);

	    	Bundle bundle = new Bundle();
	    	bundle.putLong(EXTRA_DOWNLOAD_ID, downloadId);
	    	bundle.putString(EXTRA_URL, download.getUrl());
	    	bundle.putString(EXTRA_DIR, download.getDestDir());
	    	bundle.putString(EXTRA_PATH, download.getPath());
	    	broadcast(BROADCAST_DOWNLOAD_FINISHED, bundle);
        }
    }

	public class DownloadServiceBinder extends Binder {

		/**
		 * Returns the entry id, or ERROR for an empty url or dir. The same URL, ignoring case,
		 * reuses its entry while queued, running or failed; a failed entry is requeued.
		 */
		public long enqueue(String url, String tmpDir, String dir) {
			final Context appCtx = getApplicationContext();
			
			boolean inQueue = false;
			long id = ERROR;
			boolean put2Queue = false;

			if (TextUtils.isEmpty(url)) {
				Log.e(TAG, "URL is not set. Cancelled download.");
				return id;
			}
			if (TextUtils.isEmpty(dir)) {
				Log.e(TAG, "Target directory is not set. Cancelled download.");
				return id;
			}

			// check if this should be added
			synchronized (lock) {
				
				// check if in queue, start new if error:
				for (Long i : downloads.keySet()) {
					Download d = downloads.get(i);
					State state = d.getState();
					if (url.equalsIgnoreCase(d.getUrl())) {
						if (state == State.queued || state == State.started
						        || state == State.progress || state == State.error) {
							// download is queued, running or failed, do not add a new entry
							id = i;
							inQueue = true;
							// case: in queue error
							if (state == State.error) {
								id = i;
								// restart queued download
								d.setState(State.queued);
								put2Queue = true;
							}
						}
					}
				}
				if (!inQueue) {
					id = nextId++;
					downloads.put(id, new Download(url, tmpDir, dir));
					put2Queue = true;
				}
			}
			
			// Broadcast and message are sent outside the lock; only new or requeued entries are
			// handed to the handler.
			if (put2Queue) {
				Bundle bundle = new Bundle();
				bundle.putLong(EXTRA_DOWNLOAD_ID, id);
				bundle.putString(EXTRA_URL, url);
				broadcast(appCtx, BROADCAST_DOWNLOAD_QUEUED, bundle);

				Message msg = new Message();
				msg.obj = id;
				serviceHandler.sendMessage(msg);
			}

			return id;
		}
		
		public Download getDownload(String url) {
			for (Long id : downloads.keySet()) {
				Download d = downloads.get(id);
				// Reads without the lock, so an entry removed meanwhile gives null; returns the
				// first entry whose URL matches ignoring case, or null.
				if (d != null && url.equalsIgnoreCase(d.getUrl())) {
					return d;
				}
			}
			return null;
		}

		public Download removeDownload(String url) {
			Long downloadId = null;
			synchronized (lock) {
				for (Long id : downloads.keySet()) {
					Download d = downloads.get(id);
					if (url.equalsIgnoreCase(d.getUrl())) {
						// If several entries match, the last one iterated is removed.
						downloadId = id;
					}
				}
				return downloadId != null ? downloads.remove(downloadId) : null;
			}
		}
		
	}

	@Override
	public DownloadServiceBinder onBind(Intent intent) {
		return new DownloadServiceBinder();
	}

	/**
	 * Handler that receives messages from the thread.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			final long downloadId = (Long) msg.obj;

			onHandleQueuedDownload(downloadId);

			// msg.arg1 is never set by enqueue, so it stays 0 for every message sent.
			stopSelf(msg.arg1);
		}
	}

	private void broadcast(String action, Bundle bundle) {
		broadcast(this, action, bundle);
	}

	private static void broadcast(Context ctx, String action, Bundle bundle) {
		Intent broadcast = new Intent();
		// Limits delivery to receivers inside this app's package.
		broadcast.setPackage(ctx.getPackageName());
		broadcast.setAction(action);
		broadcast.putExtras(bundle);
		ctx.sendBroadcast(broadcast);
	}
}
