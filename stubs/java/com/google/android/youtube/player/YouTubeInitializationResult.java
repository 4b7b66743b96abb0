/*
 * Stand-in for the YouTube player API's start results.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING, INTERNAL_ERROR;

	/** Whether the user can mend the failure himself, as with a missing service. */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}
}
