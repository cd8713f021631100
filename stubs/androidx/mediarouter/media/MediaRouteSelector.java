// Stand-in for androidx.mediarouter (the registry serves only 1.0.0, which lacks the callbacks the
// app overrides): a selector that holds the control categories it was built with.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	final List<String> controlCategories;

	MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories= controlCategories;
	}

	public static final class Builder {
		private final List<String> controlCategories= new ArrayList<>();

		public Builder addControlCategory(String category) {
			if (!controlCategories.contains(category)) controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(controlCategories));
		}
	}
}
