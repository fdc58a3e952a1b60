package auth;

import androidx.annotation.Nullable;

import api.PublicApi;
import sdk.SdkApi;

import java.util.Map;

@PublicApi
public class IdTokenResult {

	private static final String KEY_EXP = "exp";
	private static final String KEY_AUTH_TIME = "auth_time";
	private static final String KEY_IAT = "iat";
	private static final String KEY_FIREBASE = "firebase";
	private static final String KEY_SIGN_IN_PROVIDER = "sign_in_provider";

	private String token;
	private Map<String, Object> claims;

	@SdkApi
	public IdTokenResult(String token, Map<String, Object> claims) {
		this.token = token;
		this.claims = claims;
	}

	private long getLongClaim(String claim) {
		// Only Integer claim values fit this cast; any other type throws. An absent claim yields
		// 0.
		Integer claimValue = (Integer) claims.get(claim);
		return claimValue == null ? 0 : (long) claimValue;
	}

	/**
	 * The "auth_time" claim of this token, or 0 if absent.
	 */
	@PublicApi
	public long getAuthTimestamp() {
		return getLongClaim(KEY_AUTH_TIME);
	}

	/**
	 * The claims associated to this token.
	 */
	@PublicApi
	public Map<String, Object> getClaims() {
		// Returned as stored, not copied, so caller changes affect later getters.
		return claims;
	}

	/**
	 * The "exp" claim of this token, or 0 if absent.
	 */
	@PublicApi
	public long getExpirationTimestamp() {
		return getLongClaim(KEY_EXP);
	}

	/**
	 * The "iat" claim of this token, or 0 if absent.
	 */
	@PublicApi
	public long getIssuedAtTimestamp() {
		return getLongClaim(KEY_IAT);
	}

	/**
	 * Gets the sign-in provider from the "firebase" claim, if present.
	 */
	@Nullable
	@PublicApi
	public String getSignInProvider() {
		// The "firebase" claim must be a map or absent; a missing map or provider yields null.
		Map<String, Object> firebaseMap = (Map<String, Object>) claims.get(KEY_FIREBASE);
		return firebaseMap != null ? (String) firebaseMap.get(KEY_SIGN_IN_PROVIDER) : null;
	}

	/**
	 * The token this result was created with.
	 */
	@Nullable
	@PublicApi
	public String getToken() {
		return token;
	}
}
