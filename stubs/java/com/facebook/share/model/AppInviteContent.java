package com.facebook.share.model;

import android.os.Bundle;

/** Stand-in for the Facebook SDK's AppInviteContent: what it is given is handed to the Facebook side as extras. */
public class AppInviteContent {

	private final Bundle extras;

	AppInviteContent(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}

	public static class Builder {
		private final Bundle extras = new Bundle();

		public Builder setApplinkUrl(String url) {
			extras.putString("app_link_url", url);
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			extras.putString("preview_image_url", url);
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(extras);
		}
	}
}
