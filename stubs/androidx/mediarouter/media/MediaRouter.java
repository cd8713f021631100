// Stand-in for androidx.mediarouter (the registry serves only 1.0.0, whose Callback lacks
// onRouteSelected(MediaRouter, RouteInfo, int)): the members the app calls, handing the work on to
// the framework's android.media.MediaRouter.
package androidx.mediarouter.media;

import android.content.Context;
import android.view.Display;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the app's route callbacks to the framework android.media.MediaRouter and wraps each
 * framework route in a new RouteInfo, so two events about the same route do not give the same
 * object, unlike androidx, which reuses its route objects.
 */
public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY= 1 << 2;

	private final android.media.MediaRouter router;
	private final Map<Callback, android.media.MediaRouter.Callback> callbacks= new HashMap<>();

	private MediaRouter(Context context) {
		router= (android.media.MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
	}

	/**
	 * Each call builds a separate router with its own callback map, unlike androidx, which shares
	 * one router per context.
	 */
	public static MediaRouter getInstance(Context context) {
		return new MediaRouter(context);
	}

	/**
	 * The route that video, and so a presentation, goes to.
	 */
	public RouteInfo getSelectedRoute() {
		final android.media.MediaRouter.RouteInfo route= router.getSelectedRoute(android.media.MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		return route != null ? new RouteInfo(route) : null;
	}

	/**
	 * Only the live-audio category becomes a route type here; any other category is ignored.
	 */
	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
		int types= 0;
		for (String category : selector.controlCategories) {
			if (category.equals(MediaControlIntent.CATEGORY_LIVE_AUDIO)) types|= android.media.MediaRouter.ROUTE_TYPE_LIVE_AUDIO;
		}
		removeCallback(callback);
		final android.media.MediaRouter.Callback frameworkCallback= new android.media.MediaRouter.Callback() {
			@Override
			public void onRouteSelected(android.media.MediaRouter router, int type, android.media.MediaRouter.RouteInfo route) {
				// The reason is always 0 here.
				callback.onRouteSelected(MediaRouter.this, new RouteInfo(route), 0);
			}

			@Override
			public void onRouteUnselected(android.media.MediaRouter router, int type, android.media.MediaRouter.RouteInfo route) {
				callback.onRouteUnselected(MediaRouter.this, new RouteInfo(route), 0);
			}

			@Override
			public void onRouteAdded(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
				callback.onRouteAdded(MediaRouter.this, new RouteInfo(route));
			}

			@Override
			public void onRouteRemoved(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
				callback.onRouteRemoved(MediaRouter.this, new RouteInfo(route));
			}

			@Override
			public void onRouteChanged(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
				callback.onRouteChanged(MediaRouter.this, new RouteInfo(route));
			}

			@Override
			public void onRouteGrouped(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route, android.media.MediaRouter.RouteGroup group, int index) {
			}

			@Override
			public void onRouteUngrouped(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route, android.media.MediaRouter.RouteGroup group) {
			}

			@Override
			public void onRouteVolumeChanged(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
				callback.onRouteVolumeChanged(MediaRouter.this, new RouteInfo(route));
			}

			@Override
			public void onRoutePresentationDisplayChanged(android.media.MediaRouter router, android.media.MediaRouter.RouteInfo route) {
				callback.onRoutePresentationDisplayChanged(MediaRouter.this, new RouteInfo(route));
			}
		};
		callbacks.put(callback, frameworkCallback);
		router.addCallback(types, frameworkCallback, flags);
	}

	public void removeCallback(Callback callback) {
		final android.media.MediaRouter.Callback frameworkCallback= callbacks.remove(callback);
		if (frameworkCallback != null) router.removeCallback(frameworkCallback);
	}

	public static class RouteInfo {
		private final android.media.MediaRouter.RouteInfo route;

		RouteInfo(android.media.MediaRouter.RouteInfo route) {
			this.route= route;
		}

		public Display getPresentationDisplay() {
			return route.getPresentationDisplay();
		}
	}

	/**
	 * The framework router has no providers, so no provider event is ever forwarded.
	 */
	public static final class ProviderInfo {
		private ProviderInfo() {
		}
	}

	public abstract static class Callback {
		public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
		}

		public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
		}

		public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route, int reason) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
		}

		public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
		}

		public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
		}
	}
}
