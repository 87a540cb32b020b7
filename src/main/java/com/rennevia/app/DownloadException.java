/*
 * Carries a download failure together with a Reason category, so a caller can tell low disk space,
 * network trouble or a refused redirect apart from other causes.
 */
package com.rennevia.app;

public class DownloadException extends Exception {
	
	private static final long serialVersionUID = 563566924247924545L;
	
	public enum Reason {
		lowDiskSpace,
		network,
		redirectDenied,
		other;
	}
	
	/**
	 * Constructors without a Reason leave this default of other. A null passed to a Reason
	 * constructor is stored and returned as null.
	 */
	private Reason reason = Reason.other;

	public DownloadException(Reason reason) {
        super();
        this.reason = reason;
    }

	public DownloadException(Reason reason, String detailMessage) {
        super(detailMessage);
        this.reason = reason;
    }

	public DownloadException(Reason reason, Throwable throwable) {
        super(throwable);
        this.reason = reason;
    }

	public DownloadException(String detailMessage) {
        super(detailMessage);
    }

	public DownloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

	public DownloadException(Throwable throwable) {
        super(throwable);
    }

	public Reason getReason() {
    	return reason;
    }


}
