package com.rennevia.app;

/**
 * One entry of DownloadService's queue: where it comes from, where it goes and how far it got.
 */
public class Download {

	/**
	 * queued, started and progress count as active; finished and error do not.
	 */
	public enum State {
		queued,
		started,
		progress,
		finished,
		error;
	}

	private final String url;
	private final String tempDir;
	private final String destDir;
	/**
	 * Volatile so a state set on the downloading thread is seen by threads reading isActive. The
	 * other fields have no such guarantee.
	 */
	private volatile State state = State.queued;
	private String filename;
	private String path;
	private long total;
	private long bytes;

	public Download(String url, String tempDir, String destDir) {
		this.url = url;
		this.tempDir = tempDir;
		this.destDir = destDir;
	}

	/**
	 * Queued or running; a finished or failed download is not active.
	 */
	public boolean isActive() {
		// A new download starts queued, so it is active before any work begins.
		return state == State.queued || state == State.started || state == State.progress;
	}

	public String getUrl() {
		return url;
	}

	public String getTempDir() {
		return tempDir;
	}

	public String getDestDir() {
		return destDir;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
}
