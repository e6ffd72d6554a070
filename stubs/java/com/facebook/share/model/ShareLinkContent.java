package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/** Stand-in for the Facebook SDK's ShareLinkContent: what it is given is handed to the Facebook side as extras. */
public class ShareLinkContent {

	private final Bundle extras;

	ShareLinkContent(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}

	public static class Builder {
		private final Bundle extras = new Bundle();

		public Builder setContentTitle(String title) {
			extras.putString("title", title);
			return this;
		}

		public Builder setContentDescription(String description) {
			extras.putString("description", description);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			extras.putString("link", url.toString());
			return this;
		}

		public Builder setImageUrl(Uri url) {
			extras.putString("picture", url.toString());
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(extras);
		}
	}
}
