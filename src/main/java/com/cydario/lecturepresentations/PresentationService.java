/*
 * Runs a foreground service that shows frames from a bound client on an external presentation
 * display through an overlay window. Clients bind and talk through a Messenger whose handler runs
 * on the service's thread. They send setup sizes, hand over shared memory, start a session and
 * signal frames, which are copied into a bitmap shown in the overlay. Router callbacks, start
 * commands and handler messages all reach updatePresentation and updateNotification under one
 * lock; those two add or remove the overlay window and keep one ongoing notification in step.
 * Status and resolution changes go out as explicit broadcasts to two receiver components, and a
 * periodic check reacts when the overlay permission is granted or revoked.
 */
package com.cydario.lecturepresentations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.io.File;

/**
 * State here is read and written by the update methods under updateLock, while the per-session
 * state lives inside IncomingHandler and is touched only by its handleMessage.
 */
public class PresentationService extends Service {

	// ***************** DEBUG *****************************************************************************************

	private final static String TAG= "LecturePresentations";

	// verbose debug logging
	private final static boolean log= false;

	/**
	 * Scheme of the package: URI that points the overlay permission settings screen at this app.
	 */
	private final static String SCHEME_PACKAGE= "package";
	/**
	 * Appended codes tell which catch block logged, since with verbose logging off the message
	 * text is otherwise the same for every site.
	 */
	private final static boolean logError= true;
	/**
	 * Built once when the class loads, so it carries the SDK level of the running device; each
	 * catch adds its own code after the trailing extra field.
	 */
	private final static String logErrorMsg=
		"[error] build:21" +
		", sdk:" + Build.VERSION.SDK_INT +
		", id:4005" +
		", extra:";

	// ***************** WINDOW MANAGER, MEDIA ROUTER & WIDGET *********************************************************

	public final static String ACTION_TOGGLE_PRESENTATION= "com.cydario.lecturepresentations.action.TOGGLE_PRESENTATION";
	/**
	 * Starting the service with this action only re-runs the presentation and notification update;
	 * it does not itself switch showing on.
	 */
	public final static String ACTION_SHOW_PRESENTATION= "com.cydario.lecturepresentations.action.SHOW_PRESENTATION";
	/**
	 * Broadcast by statusChanged with EXTRA_STATUS and, unless the flag is FLAG_UNDEFINED,
	 * EXTRA_FLAG.
	 */
	private final static String ACTION_STATUS_CHANGED= "com.cydario.lecturepresentations.action.STATUS_CHANGED";
	/**
	 * Broadcast by resolutionChanged with the presentation display's size in pixels.
	 */
	private final static String ACTION_RESOLUTION_CHANGED= "com.cydario.lecturepresentations.action.RESOLUTION_CHANGED";

	private final static String EXTRA_STATUS= "STATUS";
	private final static String EXTRA_FLAG= "FLAG";
	private final static String EXTRA_PRESENTATION_WIDTH= "PRESENTATION_WIDTH";
	private final static String EXTRA_PRESENTATION_HEIGHT= "PRESENTATION_HEIGHT";
	/**
	 * Setup key for the inactivity timeout in milliseconds; a value of zero turns the timeout off.
	 */
	private final static String EXTRA_DISPLAYING_WAITING_TIME= "DISPLAYING_WAITING_TIME";
	/**
	 * Bundle key for a SharedMemory region, only looked at from API 29 on.
	 */
	private final static String EXTRA_SHARED_MEMORY= "SHARED_MEMORY";
	/**
	 * Bundle key for a ParcelFileDescriptor, tried when the SharedMemory path does not apply.
	 */
	private final static String EXTRA_FILE_DESCRIPTOR= "FILE_DESCRIPTOR";

	/**
	 * Flattened package/class strings that ComponentName.unflattenFromString turns into explicit
	 * targets; this one is the service itself, used for the toggle PendingIntent.
	 */
	public final static String COMPONENT=
		"com.cydario.lecturepresentations/com.cydario.lecturepresentations.PresentationService";
	/**
	 * Status and resolution broadcasts each go to a full and a trial receiver, one explicit intent
	 * per target.
	 */
	public final static String COMPONENT_STATUS_CHANGED_LECTURENOTES=
		"com.cydario.lecturenotes/com.cydario.lecturenotes.PresentationStatusReceiver";
	public final static String COMPONENT_STATUS_CHANGED_LECTURENOTESTRIAL=
		"com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.PresentationStatusReceiver";
	public final static String COMPONENT_RESOLUTION_CHANGED_LECTURENOTES=
		"com.cydario.lecturenotes/com.cydario.lecturenotes.PresentationResolutionReceiver";
	public final static String COMPONENT_RESOLUTION_CHANGED_LECTURENOTESTRIAL=
		"com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.PresentationResolutionReceiver";

	/**
	 * Default inactivity timeout: 300000 ms is five minutes without a frame before a session
	 * snoozes and stops.
	 */
	private final static int defaultDisplayingWaitingTime= 300000;
	/**
	 * Delay before hiding after a session stops while a display is present: 1200000 ms, twenty
	 * minutes.
	 */
	private final static long defaultHideAfterStopWaitingTime= 1200000L;

	/**
	 * One full-screen, opaque window with no flags; the overlay window type needs the
	 * draw-over-apps permission, which is why updatePresentation checks Settings.canDrawOverlays
	 * before adding the view. API 26 and later require TYPE_APPLICATION_OVERLAY in place of
	 * TYPE_SYSTEM_ALERT.
	 */
	private final static WindowManager.LayoutParams windowManagerLayoutParams=
		new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			0, // x position
			0, // y position
			Build.VERSION.SDK_INT >= 26 ?
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			0, // no flags
			PixelFormat.OPAQUE
		);

	/**
	 * Window manager of the presentation display's context; set together with presentationView
	 * when the overlay is built and cleared together with it on teardown.
	 */
	private WindowManager windowManager= null;
	private MediaRouter mediaRouter= null;
	/**
	 * Display of the selected route as last seen by updatePresentation; comparing it with the new
	 * one detects a display switch.
	 */
	private Display presentationDisplay= null;

	/**
	 * Root of the overlay and its three image layers, of which updateBitmap shows at most one.
	 */
	private RelativeLayout presentationView= null;
	private ImageView presentationLogoView= null;
	private ImageView presentationSnoozeView= null;
	private ImageView presentationBitmapView= null;

	// darken and lighten paints that wash out the last frame for the snooze image
	private final Paint presentationSnoozeDarkenPaint= new Paint();
	private final Paint presentationSnoozeLightenPaint= new Paint();

	/**
	 * Images in priority order for updateBitmap: a live frame wins over the snooze image, which
	 * wins over the logo.
	 */
	private Bitmap presentationLogo= null;
	private Bitmap presentationSnooze= null;
	private Bitmap presentationBitmap= null;

	// ***************** NOTIFICATION **********************************************************************************

	private final static int NOTIFICATION_ID= 2695; // 0xA87
	private final static String CHANNEL_ID= "com.cydario.lecturepresentations.CHANNEL";

	private NotificationManager notificationManager= null;
	/**
	 * True once startForeground was attempted; later builds then go through notify, and
	 * stopForeground clears it.
	 */
	private boolean isForeground= false;
	/**
	 * Opens the client's launcher activity; null when neither the full nor the trial launcher
	 * activity resolves.
	 */
	private PendingIntent pendingLaunchIntent= null;
	/**
	 * Sends ACTION_TOGGLE_PRESENTATION back to this service; every notification action uses it,
	 * only its icon and label vary with state.
	 */
	private PendingIntent pendingPresentationIntent= null;

	// common lock for synchronized blocks (show / hide due to service intent vs media router events)
	private final Object updateLock= new Object();

	/**
	 * Low importance keeps the notification silent; creating a channel with an id that already
	 * exists does not add a second one, so this may run on every update.
	 */
	public static void createNotificationChannel(Context context, NotificationManager notificationManager) {
		notificationManager.createNotificationChannel(
			new NotificationChannel(
				PresentationService.CHANNEL_ID,
				context.getString(R.string.notification_silent),
				NotificationManager.IMPORTANCE_LOW
			)
		);
	}

	public static void createNotificationChannel(Context context) {
		createNotificationChannel(
			context,
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)
		);
	}

	/**
	 * Asks the system to collapse the notification shade and dialogs before the overlay settings
	 * screen opens; a failure is only logged and the settings screen is still requested
	 * afterwards.
	 */
	private void closeNotifications() {
		try {
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "closeNotifications failed", e);
		}
	}

	/**
	 * Opens the system draw-over-apps setting for this package; NEW_TASK is required because a
	 * service has no activity task to start into.
	 */
	private void requestOverlayPermission() {
		try {
			final Intent intent= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.fromParts(SCHEME_PACKAGE, getPackageName(), null));
			startActivity(intent);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "requestOverlayPermission failed", e);
		}
	}

	/**
	 * Posts through the Messenger instead of waiting here, so the five-second delay of
	 * MESSAGE_HIDE_PRESENTATION_DELAYED runs on the handler thread and a session that is
	 * presenting by then turns the later hide into a no-op.
	 */
	private void hidePresentationDelayed() {
		try {
			final Message message= Message.obtain(null, MESSAGE_HIDE_PRESENTATION_DELAYED);
			messenger.send(message);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "hidePresentationDelayed failed", e);
		}
	}

	/**
	 * Does nothing until the overlay has been inflated; updatePresentation calls it right after
	 * inflation so the first state shown matches the bitmaps already held.
	 */
	private void updateBitmap() {
		if (
			presentationView == null ||
			presentationLogoView == null || presentationSnoozeView == null ||
			presentationBitmapView == null
		) {
			return;
		}

		// At most one layer is visible, chosen by the first non-null of frame, snooze and logo;
		// the other layers are emptied so they keep no reference to a bitmap that the handler may
		// recycle later. After a stop with a snooze image, for example, the frame is null and the
		// snooze layer shows.
		try {
			if (presentationBitmap != null) {
				presentationBitmapView.setImageBitmap(presentationBitmap);
				presentationBitmapView.setVisibility(View.VISIBLE);
				presentationSnoozeView.setImageBitmap(null);
				presentationSnoozeView.setVisibility(View.INVISIBLE);
				presentationLogoView.setImageBitmap(null);
				presentationLogoView.setVisibility(View.INVISIBLE);
			} else if (presentationSnooze != null) {
				presentationSnoozeView.setImageBitmap(presentationSnooze);
				presentationSnoozeView.setVisibility(View.VISIBLE);
				presentationBitmapView.setImageDrawable(null);
				presentationBitmapView.setVisibility(View.INVISIBLE);
				presentationLogoView.setImageBitmap(null);
				presentationLogoView.setVisibility(View.INVISIBLE);
			} else if (presentationLogo != null) {
				presentationLogoView.setImageBitmap(presentationLogo);
				presentationLogoView.setVisibility(View.VISIBLE);
				presentationBitmapView.setImageDrawable(null);
				presentationBitmapView.setVisibility(View.INVISIBLE);
				presentationSnoozeView.setImageBitmap(null);
				presentationSnoozeView.setVisibility(View.INVISIBLE);
			} else {
				presentationBitmapView.setImageDrawable(null);
				presentationBitmapView.setVisibility(View.INVISIBLE);
				presentationSnoozeView.setImageBitmap(null);
				presentationSnoozeView.setVisibility(View.INVISIBLE);
				presentationLogoView.setImageBitmap(null);
				presentationLogoView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			if (log) Log.e(TAG, "updateBitmap failed", e);
			else Log.e(TAG, logErrorMsg + (logError ? "595" : ""));
		} catch (Error e) {
			if (log) Log.e(TAG, "updateBitmap failed", e);
			else Log.e(TAG, logErrorMsg + (logError ? "598" : ""));
		}
	}

	/**
	 * Frames are copied into the bitmap the image view already holds, so the view only needs
	 * invalidating, not a new bitmap.
	 */
	private void refresh() {
		if (presentationView != null) {
			try {
				presentationView.invalidate();
			} catch (Exception e) {
				if (log) Log.e(TAG, "refresh failed", e);
				else Log.e(TAG, logErrorMsg + (logError ? "611" : ""));
			} catch (Error e) {
				if (log) Log.e(TAG, "refresh failed", e);
				else Log.e(TAG, logErrorMsg + (logError ? "614" : ""));
			}
		}
	}

	/**
	 * Called only while presentationDisplay is set; both receivers get the same width and height,
	 * and each send has its own try so a failure for one does not skip the other.
	 */
	private void resolutionChanged() {
		Intent intent;
		Point point;

		try {
			point= new Point();
			presentationDisplay.getSize(point);
			intent= new Intent(ACTION_RESOLUTION_CHANGED);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_RESOLUTION_CHANGED_LECTURENOTES));
			intent.putExtra(EXTRA_PRESENTATION_WIDTH, point.x);
			intent.putExtra(EXTRA_PRESENTATION_HEIGHT, point.y);
			sendBroadcast(intent);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "resolutionChanged failed", e);
		}

		try {
			point= new Point();
			presentationDisplay.getSize(point);
			intent= new Intent(ACTION_RESOLUTION_CHANGED);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_RESOLUTION_CHANGED_LECTURENOTESTRIAL));
			intent.putExtra(EXTRA_PRESENTATION_WIDTH, point.x);
			intent.putExtra(EXTRA_PRESENTATION_HEIGHT, point.y);
			sendBroadcast(intent);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "resolutionChanged failed", e);
		}
	}

	/**
	 * Compares the selected route's presentation display and showPresentation with the current
	 * overlay, tears the overlay down or builds it, and may switch showPresentation off when the
	 * permission is missing or the window cannot be added. Callers reach it through the wrappers
	 * that hold updateLock.
	 */
	private void updatePresentation() {
		// presentation display of the currently selected route
		final MediaRouter.RouteInfo route= mediaRouter.getSelectedRoute();
		final Display d= route != null ? route.getPresentationDisplay() : null;

		// Tear down when the display changed under an existing overlay or showing was switched
		// off; a route switch from one display to another removes the window on the first so it
		// can be rebuilt on the second further down.
		if (
			(
				presentationView != null &&
				presentationDisplay != d
			) || !showPresentation
		) {
			if (windowManager != null && presentationView != null) {
				try {
					windowManager.removeView(presentationView);
				} catch (Exception e) {
					if (log) Log.e(TAG, "updatePresentation failed", e);
					else Log.e(TAG, logErrorMsg + (logError ? "667" : ""));
				} catch (Error e) {
					if (log) Log.e(TAG, "updatePresentation failed", e);
					else Log.e(TAG, logErrorMsg + (logError ? "670" : ""));
				}
			}
			windowManager= null;
			presentationView= null;
			presentationLogoView= null;
			presentationSnoozeView= null;
			presentationBitmapView= null;
		}

		// Stored even when null, so the notification and the hide check follow the latest route.
		presentationDisplay= d;

		if (presentationDisplay != null) {
			resolutionChanged();
			// Without the overlay permission the window cannot be added, so a pending show is
			// cancelled and the user is sent to the settings screen; the periodic permission check
			// refreshes the notification once it is granted.
			if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
				if (showPresentation) {
					showPresentation= false;
					// The close-dialogs broadcast is restricted from API 31 on, so it is only sent
					// on older versions.
					if (Build.VERSION.SDK_INT < 31) {
						closeNotifications();
					}
					requestOverlayPermission();
				}
			}
		} else {
			// Showing was asked for but no display exists: a hide follows five seconds later
			// unless a session is presenting by then.
			if (showPresentation) {
				hidePresentationDelayed();
			}
		}

		// Reset before each build attempt; a failed addView below sets it false, and the
		// notification then offers a retry.
		displayAccessGranted= true;

		// Build only when no overlay is attached, a display exists and showing is still wanted
		// after the permission check above.
		if (presentationView == null && presentationDisplay != null && showPresentation) {
			try {
				// context bound to the presentation display
				Context context= createDisplayContext(presentationDisplay);

				// hand out the display context's window manager for the themed context
				final WindowManager displayContextWindowManager= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// The inflater and the window manager both come from this themed wrapper;
				// overriding WINDOW_SERVICE pins the manager to the display context so the window
				// lands on the presentation display.
				final Context contextToUse= new ContextThemeWrapper(context, R.style.Theme_Light) {
					@Override
					public Object getSystemService(String name) {
						return (name != null && name.equals(Context.WINDOW_SERVICE))
							? displayContextWindowManager
							: super.getSystemService(name);
					}
				};
				final LayoutInflater inflater= LayoutInflater.from(contextToUse);
				windowManager= (WindowManager)contextToUse.getSystemService(Context.WINDOW_SERVICE);
				presentationView= (RelativeLayout)inflater.inflate(R.layout.presentation_layout, null);
				presentationLogoView= presentationView.findViewById(R.id.lecturepresentations_logo);
				presentationSnoozeView= presentationView.findViewById(R.id.lecturepresentations_snooze);
				presentationBitmapView= presentationView.findViewById(R.id.lecturepresentations_bitmap);
				updateBitmap();
				// Added last, after updateBitmap, so the window appears with the right layer
				// already visible.
				windowManager.addView(presentationView, windowManagerLayoutParams);
			} catch (WindowManager.InvalidDisplayException e) {
				if (log) Log.e(TAG, "InvalidDisplayException during setup of presentationView", e);
				else Log.e(TAG, logErrorMsg + (logError ? "738" : ""));
				displayAccessGranted= false;
			} catch (Exception e) {
				if (log) Log.e(TAG, "updatePresentation failed during setup of presentationView", e);
				else Log.e(TAG, logErrorMsg + (logError ? "744" : ""));
				displayAccessGranted= false;
			} catch (Error e) {
				if (log) Log.e(TAG, "updatePresentation failed during setup of presentationView", e);
				else Log.e(TAG, logErrorMsg + (logError ? "750" : ""));
				displayAccessGranted= false;
			}
			// A failed attempt switches showing off and drops any half-built view so the next
			// update starts from scratch.
			if (!displayAccessGranted) {
				showPresentation= false;
				if (windowManager != null && presentationView != null) {
					try {
						windowManager.removeView(presentationView);
					} catch (Exception e) {
						if (log) Log.e(TAG, "updatePresentation failed", e);
						else Log.e(TAG, logErrorMsg + (logError ? "765" : ""));
					} catch (Error e) {
						if (log) Log.e(TAG, "updatePresentation failed", e);
						else Log.e(TAG, logErrorMsg + (logError ? "768" : ""));
					}
				}
				windowManager= null;
				presentationView= null;
				presentationLogoView= null;
				presentationSnoozeView= null;
				presentationBitmapView= null;
			}
		}
	}

	// ***************** NOTIFICATION UPDATE ***************************************************************************

	@SuppressWarnings("deprecation")
	private void updateNotification() {
		// Either drops the foreground state or builds one ongoing notification describing display,
		// permission and access state; the priority call and the pre-23 addAction form are
		// deprecated, hence the suppressed warnings.
		Notification.Builder notificationBuilder;

		// no external display and nothing to show
		if (presentationDisplay == null && !showPresentation) {
			// remove the icon, if there was one
			if (isForeground) {
				// STOP_FOREGROUND_REMOVE from API 24 and the boolean form before both also remove
				// the notification.
				try {
					if (Build.VERSION.SDK_INT >= 24) {
						stopForeground(STOP_FOREGROUND_REMOVE);
					} else {
						stopForeground(true);
					}
				} catch (Exception e) {
					if (log) Log.e(TAG, "updateNotification failed during stopForeground", e);
					else Log.e(TAG, logErrorMsg + (logError ? "903" : ""));
				} catch (Error e) {
					if (log) Log.e(TAG, "updateNotification failed during stopForeground", e);
					else Log.e(TAG, logErrorMsg + (logError ? "906" : ""));
				}
				isForeground= false;
			}
		} else {
			// create the notification builder object
			notificationBuilder= new Notification.Builder(this);

			// The title names the presenting state only while statusChanged last recorded
			// STATUS_PRESENTING.
			notificationBuilder
				.setContentTitle(getString(
					presentationStatus == STATUS_PRESENTING ?
						R.string.notification_title : R.string.lecturepresentations_name
				))
				.setOngoing(true); // cannot be removed if running

			// On API 23 and later there are three cases: permission and access granted give a show
			// or hide action, a failed addView gives an error icon with try again, and a missing
			// permission gives grant access. All send the same toggle; tapping grant access flips
			// showPresentation to true, then updatePresentation finds no permission, flips it back
			// and opens the settings screen.
			if (presentationDisplay != null) {
				notificationBuilder
					.setContentText(getString(R.string.notification_secondary_display_detected))
					.setPriority(Notification.PRIORITY_HIGH);

				if (Build.VERSION.SDK_INT >= 23) {
					if (Settings.canDrawOverlays(this)) {
						if (displayAccessGranted) {
							notificationBuilder.setSmallIcon(R.drawable.ic_menu_presentation_dark);
							if (pendingPresentationIntent != null) {
								notificationBuilder.addAction(
									new Notification.Action.Builder(
										Icon.createWithResource(this,
											showPresentation ?
												R.drawable.ic_stat_notify_hide : R.drawable.ic_stat_notify_show
										),
										getString(
											showPresentation ?
												R.string.notification_hide_presentation :
												R.string.notification_show_presentation
										),
										pendingPresentationIntent
									).build()
								);
							}
						} else {
							notificationBuilder
								.setSmallIcon(R.drawable.ic_menu_error_dark)
								.setStyle(new Notification.BigTextStyle().bigText(
									getString(R.string.notification_secondary_display_access_denied)
								));
							if (pendingPresentationIntent != null) {
								notificationBuilder.addAction(
									new Notification.Action.Builder(
										Icon.createWithResource(this,
											R.drawable.ic_stat_notify_show
										),
										getString(R.string.notification_try_again),
										pendingPresentationIntent
									).build()
								);
							}
						}
					} else {
						notificationBuilder
							.setSmallIcon(R.drawable.ic_menu_presentation_dark)
							.setStyle(new Notification.BigTextStyle().bigText(
								getString(R.string.notification_secondary_display_access_denied)
							));
						if (pendingPresentationIntent != null) {
							notificationBuilder.addAction(
								new Notification.Action.Builder(
									Icon.createWithResource(this,
										R.drawable.ic_stat_notify_settings
									),
									getString(R.string.notification_grant_access),
									pendingPresentationIntent
								).build()
							);
						}
					}
				} else {
					// Before API 23 the overlay permission is granted at install, so only the
					// access result matters, and the int-icon addAction is used because Icon-based
					// actions need API 23.
					if (displayAccessGranted) {
						notificationBuilder.setSmallIcon(R.drawable.ic_menu_presentation_dark);
						if (pendingPresentationIntent != null) {
							notificationBuilder.addAction(
								showPresentation ?
									R.drawable.ic_stat_notify_hide : R.drawable.ic_stat_notify_show,
								getString(
									showPresentation ?
										R.string.notification_hide_presentation : R.string.notification_show_presentation
								),
								pendingPresentationIntent
							);
						}
					} else {
						notificationBuilder
							.setSmallIcon(R.drawable.ic_menu_error_dark)
							.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_secondary_display_access_denied)));
						if (pendingPresentationIntent != null) {
							notificationBuilder.addAction(
								R.drawable.ic_stat_notify_show,
								getString(R.string.notification_try_again),
								pendingPresentationIntent
							);
						}
					}
				}
			} else {
				// No display while showing is requested: error icon and text with no action, until
				// the delayed hide clears showPresentation and the next update drops the
				// notification.
				if (showPresentation) {
					notificationBuilder
						.setSmallIcon(R.drawable.ic_menu_error_dark)
						.setContentText(getString(R.string.notification_no_secondary_display_detected));
				}
			}

			if (pendingLaunchIntent != null) {
				notificationBuilder.setContentIntent(pendingLaunchIntent);
			}

			// From API 26 a notification without a valid channel is not shown, so the channel is
			// ensured before every build.
			if (Build.VERSION.SDK_INT >= 26) {
				createNotificationChannel(this, notificationManager);
				notificationBuilder.setChannelId(CHANNEL_ID);
			}

			// add it to the notification list or update the existing one
			if (isForeground) {
				notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			} else {
				try {
					startForeground(NOTIFICATION_ID, notificationBuilder.build());
				} catch (Exception e) {
					if (log) Log.e(TAG, "updateNotification failed during startForeground", e);
					else Log.e(TAG, logErrorMsg + (logError ? "884" : ""));
				} catch (Error e) {
					if (log) Log.e(TAG, "updateNotification failed during startForeground", e);
					else Log.e(TAG, logErrorMsg + (logError ? "887" : ""));
				}
				isForeground= true;
			}
		}
	}

	/**
	 * Holds updateLock across both steps so the notification describes the overlay state just
	 * computed.
	 */
	private void updatePresentationAndNotificationSynchronized() {
		synchronized (updateLock) {
			updatePresentation();
			updateNotification();
		}
	}

	/**
	 * Notification-only refresh for changes that leave the overlay as it is, such as a session
	 * stopping or the permission being granted.
	 */
	private void updateNotificationSynchronized() {
		synchronized (updateLock) {
			updateNotification();
		}
	}

	/**
	 * Resets displayAccessGranted so each new show request makes a fresh attempt, even after an
	 * earlier addView failure.
	 */
	private void setShowPresentationSynchronized(boolean newShowPresentation) {
		synchronized (updateLock) {
			showPresentation= newShowPresentation;
			displayAccessGranted= true;
			updatePresentation();
			updateNotification();
		}
	}

	/**
	 * Backs the notification action: each tap flips showing, so true to false removes the overlay
	 * and false to true tries to build it again.
	 */
	private void toggleShowPresentationSynchronized() {
		synchronized (updateLock) {
			showPresentation= !showPresentation;
			displayAccessGranted= true;
			updatePresentation();
			updateNotification();
		}
	}

	// ***************** MEDIA ROUTER CALLBACK *************************************************************************

	private final MediaRouter.Callback mediaRouterCallback= new MediaRouter.Callback() {

		// Every router event, even a volume change, runs the full update, which re-sends the
		// resolution broadcast each time a display is present.
		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
			updatePresentationAndNotificationSynchronized();
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			updatePresentationAndNotificationSynchronized();
		}
	};

	// ***************** ACTION CHANGED STATUS *************************************************************************

	private final static int STATUS_UNAVAILABLE= -1;
	/**
	 * Values sent as EXTRA_STATUS: unavailable once the service is destroyed, sleeping between
	 * sessions, presenting while a session runs.
	 */
	private final static int STATUS_SLEEPING= 0;
	private final static int STATUS_PRESENTING= 1;

	/**
	 * Values sent as EXTRA_FLAG with a sleeping status: snooze while the washed-out last frame is
	 * still shown, deep sleep when nothing of the session remains; FLAG_UNDEFINED means the extra
	 * is left out.
	 */
	public final static int FLAG_UNDEFINED= -1;
	public final static int FLAG_SNOOZE= 0;
	public final static int FLAG_DEEP_SLEEP= 1;

	/**
	 * Last status passed to statusChanged; read only for the notification title.
	 */
	private int presentationStatus= STATUS_SLEEPING;
	/**
	 * Whether the overlay is wanted; written under updateLock by the wrappers and by
	 * updatePresentation itself, and read by the permission check on the handler thread.
	 */
	private boolean showPresentation= false;
	/**
	 * False after addView failed; turns the notification into an error with a retry action.
	 */
	private boolean displayAccessGranted= true;
	/**
	 * Cleared in onDestroy after the unavailable status is sent, so the stop message sent
	 * afterwards cannot follow it with a sleeping status.
	 */
	private boolean sendStatusUpdates= true;

	/**
	 * The status is recorded before sending, so the notification title follows it even when
	 * broadcasts are off.
	 */
	private void statusChanged(int newStatus, int flag) {
		presentationStatus= newStatus;

		if (sendStatusUpdates) {
			try {
				final Intent intent= new Intent(ACTION_STATUS_CHANGED);
				intent.setComponent(ComponentName.unflattenFromString(COMPONENT_STATUS_CHANGED_LECTURENOTES));
				intent.putExtra(EXTRA_STATUS, newStatus);
				if (flag != FLAG_UNDEFINED) intent.putExtra(EXTRA_FLAG, flag);
				sendBroadcast(intent);
			} catch (Exception | Error e) {
				if (log) Log.e(TAG, "statusChanged failed", e);
			}
			try {
				final Intent intent= new Intent(ACTION_STATUS_CHANGED);
				intent.setComponent(ComponentName.unflattenFromString(COMPONENT_STATUS_CHANGED_LECTURENOTESTRIAL));
				intent.putExtra(EXTRA_STATUS, newStatus);
				if (flag != FLAG_UNDEFINED) intent.putExtra(EXTRA_FLAG, flag);
				sendBroadcast(intent);
			} catch (Exception | Error e) {
				if (log) Log.e(TAG, "statusChanged failed", e);
			}
		}
	}

	/**
	 * Sends no EXTRA_FLAG.
	 */
	private void statusChanged(int newStatus) {
		statusChanged(newStatus, FLAG_UNDEFINED);
	}

	// ***************** OVERLAY PERMISSION MONITOR ********************************************************************

	private void checkOverlayPermissionPeriodically() {
		// Starts the permission watch through MESSAGE_OVERLAY_DELAYED, which waits 20000 ms before
		// the first check.
		try {
			final Message message= Message.obtain(null, MESSAGE_OVERLAY_DELAYED);
			messenger.send(message);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "checkOverlayPermissionPeriodically failed", e);
		}
	}

	// ***************** LIFECYCLE *************************************************************************************

	private void prepareLogo() {
		// The logo is an optional file named logo in the app-specific external files directory; a
		// missing directory, a missing file or a failed decode leaves presentationLogo null, and
		// then no layer shows while idle.
		final File folder= getExternalFilesDir(null);
		if (folder == null) return;

		final File logoFile= new File(folder, "logo");

		if (!logoFile.exists()) return;

		// Decoded at full size, with a sample size of 1, as a mutable ARGB_8888 bitmap.
		final BitmapFactory.Options options= new BitmapFactory.Options();
		options.inMutable= true;
		options.inSampleSize= 1;
		options.inPreferredConfig= Bitmap.Config.ARGB_8888;

		try {
			presentationLogo= BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "prepareLogo failed", e);
			presentationLogo= null;
		}
	}

	/**
	 * Sets up the two fill paints for the snooze image: DARKEN keeps the darker of each pixel and
	 * the darken color, then LIGHTEN keeps the lighter of that result and the lighten color, which
	 * squeezes the frame into a narrower range.
	 */
	private void prepareSnooze() {
		presentationSnoozeDarkenPaint.setColor(LecturePresentations.getColor(this, R.color.snooze_darken));
		presentationSnoozeDarkenPaint.setStyle(Paint.Style.FILL);
		presentationSnoozeDarkenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		presentationSnoozeLightenPaint.setColor(LecturePresentations.getColor(this, R.color.snooze_lighten));
		presentationSnoozeLightenPaint.setStyle(Paint.Style.FILL);
		presentationSnoozeLightenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
	}

	@Override
	public void onCreate() {
		// Prepares the pending intents, registers for route discovery and the permission watch,
		// loads the logo and the paints, and finally announces deep sleep to the receivers.
		Intent intent;

		super.onCreate();

		notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// prepare content intent launching LectureNotes
		final PackageManager packageManager= getPackageManager();
		// Prefers the full client's launcher activity and falls back to the trial one;
		// resolveActivity returning null means that activity cannot be resolved.
		try {
			intent= new Intent(Intent.ACTION_MAIN);
			intent.setComponent(ComponentName.unflattenFromString("com.cydario.lecturenotes/com.cydario.lecturenotes.LectureNotes"));
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Immutable from API 23 because the intent needs no filling in; request code 0
				// with FLAG_UPDATE_CURRENT reuses one PendingIntent whenever the service is
				// created again.
				pendingLaunchIntent= PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				// fall back to the trial version
				intent= new Intent(Intent.ACTION_MAIN);
				intent.setComponent(ComponentName.unflattenFromString("com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.LectureNotes"));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pendingLaunchIntent= PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					pendingLaunchIntent= null;
				}
			}
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "preparing launch intent failed", e);
			pendingLaunchIntent= null;
		}

		try {
			// prepare intent to send to the presentation service itself
			intent= new Intent(ACTION_TOGGLE_PRESENTATION);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT));
			pendingPresentationIntent=
				PendingIntent.getService(
					this, 0, intent,
					Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
				);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "preparing presentation intent failed", e);
			pendingPresentationIntent= null;
		}

		// Live-audio routes with discovery requested; each route event runs the synchronized
		// update, and the selected route's presentation display, if it has one, becomes the
		// overlay target.
		mediaRouter= MediaRouter.getInstance(this);
		final MediaRouteSelector mediaRouteSelector=
			new MediaRouteSelector.Builder().
				addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO).
				build();
		mediaRouter.addCallback(
			mediaRouteSelector, mediaRouterCallback,
			MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
		);
		// Restates values the field initializers already set.
		isForeground= false;
		showPresentation= false;
		displayAccessGranted= true;
		if (Build.VERSION.SDK_INT >= 23) {
			checkOverlayPermissionPeriodically();
		}
		sendStatusUpdates= true;
		prepareLogo();
		prepareSnooze();

		// send start info to the LectureNotes client
		statusChanged(STATUS_SLEEPING, FLAG_DEEP_SLEEP);
	}

	@Override
	public void onDestroy() {
		// Unregisters from the router first so no route event rebuilds the overlay while it is
		// being torn down.
		super.onDestroy();
		mediaRouter.removeCallback(mediaRouterCallback);
		// the permission watch and the overlay end with the service
		handler.removeMessages(MESSAGE_OVERLAY_DELAYED);
		handler.removeMessages(MESSAGE_OVERLAY_PERIODIC);
		// The window is removed here directly; the stop message sent at the end frees the bitmap
		// and the shared memory on the handler thread if a session is running.
		if (windowManager != null && presentationView != null) {
			try {
				windowManager.removeView(presentationView);
			} catch (Exception | Error e) {
				if (log) Log.e(TAG, "onDestroy failed", e);
			}
		}
		presentationView= null;

		// tell the LectureNotes client that the service is gone
		statusChanged(STATUS_UNAVAILABLE);
		// Cleared after the unavailable broadcast so the stop message cannot follow it with a
		// sleeping status.
		sendStatusUpdates= false;

		try {
			final Message message= Message.obtain(null, MESSAGE_STOP_PRESENTATION);
			messenger.send(message);
		} catch (Exception | Error e) {
			if (log) Log.e(TAG, "onDestroy failed", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// TOGGLE flips showing and updates in one locked step; any other action, no action or a
		// null intent, as after a sticky restart, runs a plain update so the notification is
		// restored.
		boolean show;

		show= true;
		if (intent != null) {
			final String action= intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_TOGGLE_PRESENTATION)) {
					toggleShowPresentationSynchronized();
					show= false;
				} else if (action.equals(ACTION_SHOW_PRESENTATION)) {
					// handled by the update below
				}
			}
		}

		if (show) {
			updatePresentationAndNotificationSynchronized();
		}

		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the Messenger's binder, and their messages reach IncomingHandler.
		return messenger.getBinder();
	}

	// ***************** MESSAGES **************************************************************************************

	private final static int MESSAGE_SETUP= 1;
	/**
	 * Codes carried in message.what; client messages and the service's own posts go through the
	 * same handler.
	 */
	private final static int MESSAGE_BIND_ASHMEM= 2;
	private final static int MESSAGE_UNBIND_ASHMEM= 3;
	private final static int MESSAGE_PRESENTATION_FRAME= 4;
	private final static int MESSAGE_START_PRESENTATION= 5;
	private final static int MESSAGE_PERIODIC= 6;
	private final static int MESSAGE_STOP_PRESENTATION= 7;
	private final static int MESSAGE_HIDE_PRESENTATION= 8;
	private final static int MESSAGE_HIDE_PRESENTATION_DELAYED= 9;
	private final static int MESSAGE_OVERLAY_PERIODIC= 10;
	private final static int MESSAGE_OVERLAY_DELAYED= 11;

	// handles the messages sent by the client and by the service itself
	private static class IncomingHandler extends Handler {

		/**
		 * Session state: presenting while a session runs; width, height and waiting time from
		 * setup; time of the last frame; whether shared memory is attached and its size, -1 when
		 * unknown.
		 */
		private boolean presenting= false;
		private int presentationWidth= 0, presentationHeight= 0, displayingWaitingTime= PresentationService.defaultDisplayingWaitingTime;
		private long frameSentTimeStamp= 0;
		private boolean presentationAShMemBound= false;
		private long presentationAShMemSize= -1;
		/**
		 * Last seen overlay permission; null until the first check, so that first check always
		 * acts.
		 */
		private Boolean canDrawOverlays= null;

		private final PresentationService presentationService;

		/**
		 * Takes the looper of the calling thread.
		 */
		public IncomingHandler(PresentationService presentationService) {
			super(Looper.myLooper());
			this.presentationService= presentationService;
		}

		@Override
		public void handleMessage(Message message) {
			// Each code updates session state and may post follow-ups to this same handler; an
			// exception from one message is caught and logged here.
			try {
				Bundle bundle;

				switch (message.what) {
					// store the setup parameters sent by the client
					case MESSAGE_SETUP:
						// Only the three known keys are read; a missing key keeps its earlier
						// value, and a non-int value reads as 0 through getInt.
						bundle= message.getData();
						if (bundle != null) for (String key : bundle.keySet()) {
							if (key.equals(EXTRA_PRESENTATION_WIDTH)) {
								presentationWidth= bundle.getInt(key);
							} else if (key.equals(EXTRA_PRESENTATION_HEIGHT)) {
								presentationHeight= bundle.getInt(key);
							} else if (key.equals(EXTRA_DISPLAYING_WAITING_TIME)) {
								displayingWaitingTime= bundle.getInt(key);
							}
						}
						break;
					// Binding replaces any earlier region; the size stays -1 when the bundle has
					// neither key or a null value, and presentationAShMemBound takes whatever bind
					// returns.
					case MESSAGE_BIND_ASHMEM:
						// attach the shared memory holding the frames
						if (presentationAShMemBound) AShMem.unbind();
						presentationAShMemBound= false;
						presentationAShMemSize= -1;
						bundle= message.getData();
						if (bundle != null) {
							// SharedMemory wins from API 29 (Q); otherwise the file descriptor key
							// is tried, also on newer versions when only that key is present.
							if (
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
								bundle.containsKey(EXTRA_SHARED_MEMORY)
							) {
								final SharedMemory sharedMemory= bundle.getParcelable(EXTRA_SHARED_MEMORY);
								if (sharedMemory != null) {
									presentationAShMemSize= sharedMemory.getSize();
									presentationAShMemBound= AShMem.bind(sharedMemory);
								}
							} else if (
								bundle.containsKey(EXTRA_FILE_DESCRIPTOR)
							) {
								final ParcelFileDescriptor fileDescriptor=
									bundle.getParcelable(EXTRA_FILE_DESCRIPTOR);
								if (fileDescriptor != null) {
									// getStatSize returns -1 when the descriptor is not a plain
									// file, which leaves the frame copy below without a size
									// bound.
									presentationAShMemSize= fileDescriptor.getStatSize();
									presentationAShMemBound= AShMem.bind(fileDescriptor);
								}
							}
						}
						break;
					case MESSAGE_UNBIND_ASHMEM:
						// detach the shared memory
						if (presentationAShMemBound) AShMem.unbind();
						presentationAShMemBound= false;
						presentationAShMemSize= -1;
						break;
					case MESSAGE_PRESENTATION_FRAME:
						// Frames before a bind or before a positive setup size are dropped.
						if (!presentationAShMemBound || presentationWidth <= 0 || presentationHeight <= 0) {
							break;
						}

						// prepare the presentationBitmap for copying from the AShMem
						try {
							// The bitmap is created lazily at the setup size of the first frame
							// and kept for the session; updateBitmap then switches the overlay
							// from logo or snooze to it.
							if (presentationService.presentationBitmap == null) {
								presentationService.presentationBitmap= Bitmap.createBitmap(
									presentationWidth, presentationHeight, Bitmap.Config.ARGB_8888
								);
								presentationService.updateBitmap();
							}
						} catch (Exception e) {
							if (log) Log.e(TAG, "creating presentationBitmap failed", e);
							else Log.e(TAG, logErrorMsg + (logError ? "238" : ""));
							presentationService.presentationBitmap= null;
						} catch (Error e) {
							if (log) Log.e(TAG, "creating presentationBitmap failed", e);
							else Log.e(TAG, logErrorMsg + (logError ? "243" : ""));
							presentationService.presentationBitmap= null;
						}

						// copy the data from the AShMem to the presentationBitmap
						try {
							// Four bytes per ARGB_8888 pixel, computed in long: 1920x1080 gives
							// 8294400 bytes, while 40000x40000 gives 6400000000, beyond int. The
							// byte count check bounds it to an int before the cast, and a later
							// larger setup size, such as 1920x1080 frames into a 1280x720 bitmap,
							// skips the copy.
							final long frameSize= (long)presentationWidth * presentationHeight * 4;
							if (
								presentationService.presentationBitmap != null &&
								frameSize <= presentationService.presentationBitmap.getByteCount() &&
								(presentationAShMemSize <= 0 || frameSize <= presentationAShMemSize)
							) {
								AShMem.copyAShMem2Bitmap(
									presentationService.presentationBitmap,
									(int)frameSize
								);
							}
						} catch (Exception e) {
							if (log) Log.e(TAG, "copying AShMem to presentationService.bitmap failed", e);
							else Log.e(TAG, logErrorMsg + (logError ? "254" : ""));
						} catch (Error e) {
							if (log) Log.e(TAG, "copying AShMem to presentationService.bitmap failed", e);
							else Log.e(TAG, logErrorMsg + (logError ? "257" : ""));
						}

						// redraw with the just received content
						presentationService.refresh();

						// remember when the last frame arrived for the inactivity timeout
						frameSentTimeStamp= AnimationUtils.currentAnimationTimeMillis();
						break;

					// Needs a positive setup size; a second start while presenting skips this
					// block and only falls through to the inactivity check.
					case MESSAGE_START_PRESENTATION:
						if (presentationWidth > 0 && presentationHeight > 0 && !presenting) {
							// drop a leftover snooze image
							if (presentationService.presentationSnooze != null) {
								final Bitmap b= presentationService.presentationSnooze;
								presentationService.presentationSnooze= null;
								presentationService.updateBitmap();
								if (b != null) {
									try {
										b.recycle();
									} catch (Exception e) {
										if (log) Log.e(TAG, "recycling presentationService.snooze failed", e);
										else Log.e(TAG, logErrorMsg + (logError ? "283" : ""));
									} catch (Error e) {
										if (log) Log.e(TAG, "recycling presentationService.snooze failed", e);
										else Log.e(TAG, logErrorMsg + (logError ? "286" : ""));
									}
								}
							}

							// Status goes out before showing, so setShowPresentationSynchronized
							// builds the overlay and the notification with the presenting title.
							presentationService.statusChanged(STATUS_PRESENTING);
							presentationService.setShowPresentationSynchronized(true);
							presenting= true;
							// the waiting time runs from the start until the first frame arrives
							frameSentTimeStamp= AnimationUtils.currentAnimationTimeMillis();
						}
						// A start that did not begin a session stops here; a session runs the
						// first inactivity check at once, which then reschedules itself every 1000
						// ms.
						if (!presenting) {
							break;
						}
						// fall through to the periodic check

					// periodic check for inactivity of the client
					case MESSAGE_PERIODIC:
						// Periodic messages still queued after a stop end the chain here.
						if (!presenting) {
							break;
						}
						// no frame within the waiting time: show a snooze image and stop presenting
						if (
							displayingWaitingTime != 0 &&
							(int)(
								AnimationUtils.currentAnimationTimeMillis() - frameSentTimeStamp
							) >= displayingWaitingTime
						) {
							// With a waiting time of 300000 and the last frame at 10000 ms, a
							// check at 310000 finds 300000 ≥ 300000 and snoozes; with a waiting
							// time of 0 the check repeats every second until a stop arrives.
							try {
								// The snooze image is the last frame scaled to the setup size and
								// washed out by both paints; updateBitmap still shows the live
								// frame until the stop clears presentationBitmap.
								presentationService.presentationSnooze= Bitmap.createBitmap(
									presentationWidth, presentationHeight, Bitmap.Config.ARGB_8888
								);
								// the last frame, darkened and lightened so that it looks washed out
								final Canvas canvas= new Canvas(presentationService.presentationSnooze);
								final Rect destination= new Rect(0, 0, presentationWidth, presentationHeight);
								canvas.drawBitmap(presentationService.presentationBitmap, null, destination, null);
								canvas.drawPaint(presentationService.presentationSnoozeDarkenPaint);
								canvas.drawPaint(presentationService.presentationSnoozeLightenPaint);
								presentationService.updateBitmap();
							} catch (Exception e) {
								if (log) Log.e(TAG, "creating presentationService.snooze failed", e);
								else Log.e(TAG, logErrorMsg + (logError ? "326" : ""));
								presentationService.presentationSnooze= null;
							} catch (Error e) {
								if (log) Log.e(TAG, "creating presentationService.snooze failed", e);
								else Log.e(TAG, logErrorMsg + (logError ? "331" : ""));
								presentationService.presentationSnooze= null;
							}
							// The stop follows 100 ms later on this same handler.
							sendMessageDelayed(Message.obtain(null, MESSAGE_STOP_PRESENTATION), 100);
						} else {
							sendMessageDelayed(Message.obtain(null, MESSAGE_PERIODIC), 1000);
						}
						break;

					case MESSAGE_STOP_PRESENTATION:
						// A stop outside a session does nothing, which also covers the one
						// onDestroy sends when no session runs.
						if (!presenting) break;

						presenting= false;

						// detach the memory in any case
						if (presentationAShMemBound) AShMem.unbind(); presentationAShMemBound= false;
						presentationAShMemSize= -1;
						presentationWidth= 0;
						presentationHeight= 0;
						displayingWaitingTime= PresentationService.defaultDisplayingWaitingTime;
						frameSentTimeStamp= 0;

						// remove the presentation content
						if (presentationService.presentationBitmap != null) {
							final Bitmap b= presentationService.presentationBitmap;
							presentationService.presentationBitmap= null;
							presentationService.updateBitmap();
							if (b != null) {
								try {
									b.recycle();
								} catch (Exception e) {
									if (log) Log.e(TAG, "recycling presentationService.bitmap failed", e);
									else Log.e(TAG, logErrorMsg + (logError ? "372" : ""));
								} catch (Error e) {
									if (log) Log.e(TAG, "recycling presentationService.bitmap failed", e);
									else Log.e(TAG, logErrorMsg + (logError ? "375" : ""));
								}
							}
						}

						// hide soon without display, otherwise after a long waiting time
						sendMessageDelayed(
							Message.obtain(null, MESSAGE_HIDE_PRESENTATION),
							presentationService.presentationDisplay != null ?
								PresentationService.defaultHideAfterStopWaitingTime : 100
						);
						// The flag tells the receivers whether a snooze image stays up.
						presentationService.statusChanged(
							STATUS_SLEEPING,
							presentationService.presentationSnooze != null ? FLAG_SNOOZE : FLAG_DEEP_SLEEP
						);
						// Only the notification changes here; the overlay stays until the hide
						// message.
						presentationService.updateNotificationSynchronized();

						break;

					case MESSAGE_HIDE_PRESENTATION:
						// A session that started after this hide was posted cancels it.
						if (presenting) break;

						// remove the snooze image
						if (presentationService.presentationSnooze != null) {
							final Bitmap b= presentationService.presentationSnooze;
							presentationService.presentationSnooze= null;
							presentationService.updateBitmap();
							if (b != null) {
								try {
									b.recycle();
								} catch (Exception e) {
									if (log) Log.e(TAG, "recycling presentationService.snooze failed", e);
									else Log.e(TAG, logErrorMsg + (logError ? "408" : ""));
								} catch (Error e) {
									if (log) Log.e(TAG, "recycling presentationService.snooze failed", e);
									else Log.e(TAG, logErrorMsg + (logError ? "411" : ""));
								}
							}
							// Deep sleep is reported here only when a snooze image was up;
							// otherwise the stop already reported it.
							presentationService.statusChanged(STATUS_SLEEPING, FLAG_DEEP_SLEEP);
						}

						// Past the presenting check, showing is always switched off, which removes
						// the overlay and, with no display present, drops the notification too.
						presentationService.setShowPresentationSynchronized(false);

						break;

					case MESSAGE_HIDE_PRESENTATION_DELAYED:
						// Hides 5000 ms later, with the presenting check applied at that time.
						sendMessageDelayed(Message.obtain(null, MESSAGE_HIDE_PRESENTATION), 5000);
						break;

					// watch the overlay permission and react on changes
					case MESSAGE_OVERLAY_PERIODIC:
						// Checks every 20000 ms while permitted and every 5000 ms while not, so a
						// grant on the settings screen reaches the notification within about five
						// seconds.
						if (Build.VERSION.SDK_INT >= 23) {
							final boolean currentCanDrawOverlays= Settings.canDrawOverlays(presentationService);
							if (canDrawOverlays == null || currentCanDrawOverlays != canDrawOverlays) {
								// Losing the permission while showing hides the overlay; any other
								// change, such as a grant, only refreshes the notification, and
								// showing stays off until it is requested again.
								if (!currentCanDrawOverlays && presentationService.showPresentation) {
									presentationService.setShowPresentationSynchronized(false);
								} else {
									presentationService.updateNotificationSynchronized();
								}
								canDrawOverlays= currentCanDrawOverlays;
							}
							sendMessageDelayed(Message.obtain(null, MESSAGE_OVERLAY_PERIODIC), currentCanDrawOverlays ? 20000 : 5000);
						}
						break;

					// start the overlay permission watch after a delay
					case MESSAGE_OVERLAY_DELAYED:
						if (Build.VERSION.SDK_INT >= 23) {
							// First permission check 20000 ms after the service starts.
							sendMessageDelayed(Message.obtain(null, MESSAGE_OVERLAY_PERIODIC), 20000);
						}
						break;

					default:
						// Unknown codes go to the base Handler, whose handleMessage does nothing.
						super.handleMessage(message);
						return;
				}
			} catch (Exception e) {
				if (log) Log.e(TAG, "handleMessage failed", e);
				else Log.e(TAG, logErrorMsg + (logError ? "467" : ""));
			} catch (Error e) {
				if (log) Log.e(TAG, "handleMessage failed", e);
				else Log.e(TAG, logErrorMsg + (logError ? "471" : ""));
			}
		}
	}

	/**
	 * The handler takes the looper of the thread that constructs the service, so client messages,
	 * self-posted delays and the periodic checks all run one at a time on that thread. These fields
	 * come last so that every field the handler reads is already set when it is built.
	 */
	private final IncomingHandler handler= new IncomingHandler(this);
	/**
	 * Service methods post through this Messenger just as clients do, so their messages are queued
	 * in order with client messages on the handler thread.
	 */
	private final Messenger messenger= new Messenger(handler);

}
