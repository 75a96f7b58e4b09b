package com.norteren.apkmaker;

/**
 * Progress callbacks from CmdWorker. Status values are the CmdWorker constants, and message types
 * are the MSG_TYPE values below.
 */
public interface CmdWorkerListener {

	public static final int MSG_TYPE_STDOUT = 1;
	public static final int MSG_TYPE_STDERR = 2;
	public static final int MSG_TYPE_STATUS = 3;

	/**
	 * This listener function will be called at worker thread
	 */
	public void onServerMessageReceived(String msg, int type);

	/**
	 * This listener function will be called at worker thread
	 */
	public void onWorkerStop(Throwable error);

	/**
	 * Called at worker thread, except for the change to STARTING,
	 * which is reported on the thread that starts the build
	 */
	public void onWorkerStatusChange(int oldStatus, int newStatus);

}
