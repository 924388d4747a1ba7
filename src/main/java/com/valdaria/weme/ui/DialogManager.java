/*
 * Manages one app-wide alert dialog and one progress dialog through static state guarded by a
 * single lock. Show and close requests hand their UI work to UiThreadManager.runOnUiThread and
 * take the lock again inside the runnable. The progress dialog is reference counted: each show
 * request increments progressDialogCount, and each closeProgressDialog decrements it, dismissing
 * the dialog only on the last one. The alert helpers first close every dialog, then build an
 * AlertDialog with fallback labels and listeners and store the shown instance so later close calls
 * can dismiss it.
 */
package com.valdaria.weme.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.util.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class DialogManager {
	private static final String TAG = "DialogManager";
	/**
	 * Single monitor for every static field here. The UI runnables, the click listener and the
	 * timer task all synchronize on it, so state changes from any thread happen one at a time.
	 */
	private static final Object lock = new Object[0];
	private static final DialogInterface.OnClickListener dummyListener = new DummyListener();
	
	/**
	 * Holds the last alert shown by any helper. showProgressDialog reads it so it won't cover a
	 * visible alert with a progress dialog.
	 */
	private static AlertDialog mAlertDialog;
	private static final long PROGRESS_TIMER_DELAY_TIME = 5000;
	private static ProgressDialog mProgressDialog;
	private static Timer progressTimer = null;
	/**
	 * Counts the show requests that reached the UI runnable, including those that produced no
	 * visible dialog.
	 */
	private static int progressDialogCount = 0;

	/**
	 * Set by every close-all. A show runnable that finds it set abandons itself.
	 */
	private static boolean allProgressDialogCloseRequest = false;
	
	private DialogManager() {
	}
	
	/**
	 * Progress teardown runs on the calling thread, while the alert is dismissed through the UI
	 * runnable.
	 */
	public static void closeDialog() {
		closeAllProgressDialog();
		closeAlertDialog();
	}

	public static void closeProgressDialog() {
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					WmLog.v(TAG, "closeProgressDialog() START: " + progressDialogCount);
					// Example: two shows leave the count at 2. The first close drops it to 1; the
					// second finds 1 and dismisses the dialog, resetting the count to 0. A close
					// when the count is already 0 also takes the close-all path.
					if (progressDialogCount > 1) {
						progressDialogCount--;
					} else {
						closeAllProgressDialog();
					}
					WmLog.v(TAG, "closeProgressDialog() END: " + progressDialogCount);
				}
			}
		});
	}
	
	public static void closeAllProgressDialog() {
		synchronized (lock) {
			// Marks the close so any show runnable still waiting to run drops out instead of
			// reopening the dialog.
			allProgressDialogCloseRequest = true;
			WmLog.v(TAG, "closeAllProgressDialog() START: " + progressDialogCount);
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					WmLog.v(TAG, "closeAllProgressDialog() : close progress dialog");
					try {
						// Dismiss errors are swallowed so the reference and the counter below are
						// still reset.
						mProgressDialog.dismiss();
					} catch (Exception ex) {
					}
				}
			}
			mProgressDialog = null;
			
			// The count is reset however many shows were pending, so one close-all undoes all of
			// them.
			progressDialogCount = 0;
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
			WmLog.v(TAG, "closeAllProgressDialog() END: " + progressDialogCount);
		}
	}
	
	public static void closeAlertDialog() {
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					WmLog.v(TAG, "closeAlertDialog() START");
					if (mAlertDialog != null) {
						if (mAlertDialog.isShowing()) {
							WmLog.v(TAG, "closeAlertDialog() : close alser dialog");
							try {
								mAlertDialog.dismiss();
							} catch (Exception ex) {
							}
						}
					}
					mAlertDialog = null;
					WmLog.v(TAG, "closeAlertDialog() END");
				}
			}
		});
	}
	
	public static void showProgressDialog(final Activity activity, final String title, final String message) {
		showProgressDialog(activity, title, message, true);
	}
	
	public static void showProgressDialog(final Activity activity, final String title, final String message, final boolean cancelable) {
		showProgressDialog(activity, title, message, cancelable, 0);
	}
	
	public static void showProgressDialog(final Activity activity, final String title, final String message, final boolean cancelable, final long timeOut) {
		synchronized (lock) {
			// Cleared under the lock before posting, so a stale flag from an earlier close can't
			// cancel this request; only a close-all issued after this call cancels the runnable.
			allProgressDialogCloseRequest = false;
			UiThreadManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						WmLog.v(TAG, "showProgressDialog() START: " + progressDialogCount);
						// a close-all request issued before this runnable ran cancels the show
						if (allProgressDialogCloseRequest) {
							allProgressDialogCloseRequest = false;
							return;
						}
						// Counted even when no dialog appears (an alert is showing, a progress
						// dialog already exists, or activity is null), so each show still needs a
						// matching close.
						progressDialogCount++;
						boolean isShowingAlertDialog = (mAlertDialog != null && mAlertDialog.isShowing());
						if (!isShowingAlertDialog) {
							if (progressTimer != null) {
								progressTimer.cancel();
							}
							boolean isShowingProgressDialog = (mProgressDialog != null && mProgressDialog.isShowing());
							// An already visible progress dialog is reused; the title, message and
							// cancelable values of later calls are ignored.
							if (!isShowingProgressDialog) {
								if (activity != null) {
									mProgressDialog = new ProgressDialog(activity);
									if (title != null) {
										mProgressDialog.setTitle(title);
									}
									if (message != null) {
										mProgressDialog.setMessage(message);
									}
									mProgressDialog.setCancelable(cancelable);
									// mProgressDialog is assigned before show, so it stays set
									// even if show throws.
									try {
										mProgressDialog.show();
									} catch (Exception ex) {
									}
								}
							}
						}
						WmLog.v(TAG, "showProgressDialog() END: " + progressDialogCount);
					}
				}
			});
		}
	}
	
	/**
	 * Unlike the other alert helpers, this neither takes the lock nor closes existing dialogs. It
	 * only replaces the stored alert reference with the newly shown one.
	 */
	public static void showAlertDialog(final AlertDialog.Builder builder) {
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WmLog.v(TAG, "showAlertDialog()");
				try {
					mAlertDialog = builder.show();
				} catch (Exception e) {
				}
				WmLog.v(TAG, "showAlertDialog() END");
			}
		});
	}
	
	public static void showAlertDialogWithOkButton(final Activity activity, final String message, final DialogInterface.OnClickListener okListener) {
		showAlertDialogWithOkButton(activity, null, message, null, okListener);
	}
	
	public static void showAlertDialogWithOkButton(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener okListener) {
		showAlertDialogWithOkButton(activity, title, message, null, okListener);
	}
	
	public static void showAlertDialogWithOkButton(final Activity activity, final String title, final String message, final String buttonName, final DialogInterface.OnClickListener okListener) {
		synchronized (lock) {
			WmLog.v(TAG, "showAlertDialogWithOkButton()");
			// Closes any progress and alert dialog first so only the new alert remains. The lock
			// is reentrant, so the nested synchronized in closeAllProgressDialog does not block.
			closeDialog();
			if (activity != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				
				DialogInterface.OnClickListener listener = okListener;
				// A null listener becomes dummyListener, so the button still just dismisses the
				// dialog.
				if (listener == null) {
					listener = dummyListener;
				}
				String ok = buttonName;
				if (ok == null) {
					ok = ResourceUtil.getString(activity, android.R.string.ok);
				}
				builder.setPositiveButton(ok, listener);
				// Not cancelable, so the user has to press the button to leave.
				builder.setCancelable(false);
				
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							try {
								mAlertDialog = builder.show();
							} catch (Exception ex) {
							}
						}
					}
				});
			}
		}
	}
	
	public static void showAlertDialogWithOkCancelButton(final Activity activity, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener, final JsResult result) {
		showAlertDialogWithOkCancelButton(activity, null, message, null, okListener, null, cancelListener, result);
	}
	
	public static void showAlertDialogWithOkCancelButton(final Activity activity, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
		showAlertDialogWithOkCancelButton(activity, null, message, null, okListener, null, cancelListener, null);
	}
	
	public static void showAlertDialogWithOkCancelButton(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
		showAlertDialogWithOkCancelButton(activity, title, message, null, okListener, null, cancelListener, null);
	}
	
	public static void showAlertDialogWithOkCancelButton(final Activity activity, final String message, final String buttonName1, final DialogInterface.OnClickListener listener1, final String buttonName2, final DialogInterface.OnClickListener listener2) {
		showAlertDialogWithOkCancelButton(activity, null, message, buttonName1, listener1, buttonName2, listener2, null);
	}
	
	/**
	 * @param activity
	 * @param message
	 * @param buttonName1 text of Button
	 * @param listener1	when null, the button just dismisses the dialog
	 * @param buttonName2 text of Button
	 * @param listener2 when null, the button just dismisses the dialog
	 */
	public static void showAlertDialogWithOkCancelButton(final Activity activity, final String title, final String message, final String buttonName1, final DialogInterface.OnClickListener listener1, final String buttonName2, final DialogInterface.OnClickListener listener2, final JsResult result) {
		synchronized (lock) {
			WmLog.v(TAG, "showAlertDialogWithOkCancelButton()");
			closeDialog();
			if (activity != null) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Cancel is allowed only when the caller gave no second label, as in the plain
				// OK/Cancel overloads. A custom second button forces an explicit choice.
				if (buttonName2 == null) {
					builder.setCancelable(true);
				} else {
					builder.setCancelable(false);
				}
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				
				DialogInterface.OnClickListener listener = listener1;
				if (listener == null) {
					listener = dummyListener;
				}
				
				DialogInterface.OnClickListener dialogClickListener = listener2;
				if (dialogClickListener == null) {
					dialogClickListener = dummyListener;
				}

				String okName = buttonName1;
				if (okName == null) {
					okName = ResourceUtil.getString(activity, android.R.string.ok);
				}
				
				String cancelName = buttonName2;
				if (cancelName == null) {
					cancelName = ResourceUtil.getString(activity, android.R.string.cancel);
				}
				builder.setPositiveButton(okName, listener);
				builder.setNegativeButton(cancelName, dialogClickListener);
				// Runs only when the dialog is canceled rather than a button pressed. With a
				// JsResult it cancels the pending JavaScript dialog result; otherwise it clears
				// all dialogs.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (result == null) {
							closeDialog();
						} else {
							result.cancel();
						}
					}
				});
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							try {
								mAlertDialog = builder.show();
							} catch (Exception ex) {
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Default button action: dismisses the dialog under the lock and ignores dismissal errors.
	 */
	private static class DummyListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			synchronized (lock) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Clears progressTimer first so closeAllProgressDialog skips cancelling the Timer running this
	 * task, then closes every progress dialog.
	 */
	private static class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (lock) {
				WmLog.d(TAG, "ProgressTimerTask.run(): " + progressDialogCount);
				progressTimer = null;
				closeAllProgressDialog();
			}
		}
	}

}
