/*
 * Firebase exception that pairs a detail message with a required error code; Preconditions rejects
 * an empty code, and getToken later returns it.
 */
package auth;

import androidx.annotation.NonNull;

import api.PublicApi;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseException;

@PublicApi
public class AuthTokenException extends FirebaseException {

	private final String token;

	@PublicApi
	public AuthTokenException(@NonNull String errorCode, @NonNull String detailMessage) {
		super(detailMessage);
		// getToken returns the Preconditions.checkNotEmpty(errorCode) result; detailMessage goes only to the
		// superclass.
		token = Preconditions.checkNotEmpty(errorCode);
	}

	@NonNull
	@PublicApi
	public String getToken() {
		return token;
	}
}
