// Stand-in for androidx.mediarouter (the registry serves only 1.0.0, which lacks the callbacks the
// app overrides): the one control category that the app names.
package androidx.mediarouter.media;

public final class MediaControlIntent {
	public static final String CATEGORY_LIVE_AUDIO= "android.media.intent.category.LIVE_AUDIO";

	private MediaControlIntent() {
	}
}
