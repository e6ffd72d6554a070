/*
 * Base for YouTube player screens that handle failed player setup. A subclass supplies the player
 * provider, and a recoverable failure shows the library's error dialog. The result from that
 * dialog triggers a fresh initialization with this activity as listener.
 */
package com.syvara.android.freetalk;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/** An abstract activity that recovers from YouTube player initialization failures. */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
    implements YouTubePlayer.OnInitializedListener {

  /**
   * Request code that ties the error dialog to onActivityResult.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      // Retry initialization once the recovery dialog returns
      getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
    }
  }

  protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider,
      YouTubeInitializationResult errorReason) {
    if (errorReason.isUserRecoverableError()) {
      errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
    } else {
      // Non-recoverable errors end in a long toast with no retry.
      String errorMessage = String
          .format("Impossible de lire la video", errorReason.toString());
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }
}
