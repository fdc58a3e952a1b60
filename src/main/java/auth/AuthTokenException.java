package auth;

import androidx.annotation.NonNull;

import api.PublicApi;

import com.google.android.gms.common.internal.a0_2;
import com.google.firebase.g_2;

@PublicApi
public class AuthTokenException extends g_2 {

	private final String token;

	@PublicApi
	public AuthTokenException(@NonNull String errorCode, @NonNull String detailMessage) {
		super(detailMessage);
		// getToken returns the a0_2.p(errorCode) result; detailMessage goes only to the
		// superclass.
		token = a0_2.p(errorCode);
	}

	@NonNull
	@PublicApi
	public String getToken() {
		return token;
	}
}
