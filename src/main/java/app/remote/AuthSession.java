/*
 * Immutable login session for a backend: its address, access and refresh tokens and user details,
 * with value equality, hashing and text form over all six fields.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;

import app.util.UiUtils;

public final class AuthSession {

    public final String accessToken;
    public final String backendUrl;
    public final String displayName;
    public final String email;
    public final String refreshToken;
    public final String userId;
   	/**
   	 * Only backendUrl is checked for null; the token and user fields may be null.
   	 */
   	public AuthSession(String backendUrl, String accessToken, String refreshToken, String userId, String email, String displayName)
   {
      Intrinsics.checkNotNullParameter(backendUrl, "backendUrl");
      this.backendUrl = backendUrl;
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
      this.userId = userId;
      this.email = email;
      this.displayName = displayName;
   }
    // The panel address read as baseUrl, panelUrl or homeBase, and the access token as deviceToken.
    public final String getBaseUrl() { return this.backendUrl; }
    public final String getPanelUrl() { return this.backendUrl; }
    public final String getHomeBase() { return this.backendUrl; }
    public final String getDeviceToken() { return this.accessToken; }
    @Override
    public final boolean equals(Object obj) {
        // The same reference returns true at once; otherwise every field must match, so a session
        // whose access token was refreshed no longer equals the old one.
        if (this != obj) {
            if (!(obj instanceof AuthSession)) return false;
            AuthSession other = (AuthSession) obj;
            if (!Intrinsics.areEqual(this.backendUrl, other.backendUrl)) return false;
            if (!Intrinsics.areEqual(this.accessToken, other.accessToken)) return false;
            if (!Intrinsics.areEqual(this.refreshToken, other.refreshToken)) return false;
            if (!Intrinsics.areEqual(this.userId, other.userId)) return false;
            if (!Intrinsics.areEqual(this.email, other.email)) return false;
            if (!Intrinsics.areEqual(this.displayName, other.displayName)) return false;
        }
        return true;
    }
    @Override
    public final int hashCode() {
        // Folds the fields in declaration order (backendUrl, accessToken, refreshToken, userId,
        // email) through UiUtils.mixHash with factor 31, then adds displayName's hash, or 0 when
        // it is null; every field that equals compares feeds the hash.
        int partialHash = UiUtils.mixHash(this.email, UiUtils.mixHash(this.userId, UiUtils.mixHash(this.refreshToken, UiUtils.mixHash(this.accessToken, this.backendUrl.hashCode() * 31, 31), 31), 31), 31);
        String str = this.displayName;
        return partialHash + (str == null ? 0 : str.hashCode());
    }
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AuthSession(backendUrl=");
        sb.append(this.backendUrl);
        sb.append(", accessToken=");
        sb.append(this.accessToken);
        sb.append(", refreshToken=");
        sb.append(this.refreshToken);
        sb.append(", userId=");
        sb.append(this.userId);
        sb.append(", email=");
        sb.append(this.email);
        sb.append(", displayName=");
        // UiUtils.finishString is handed the display name and the closing parenthesis to end the
        // text.
        return UiUtils.finishString(sb, this.displayName, ")");
    }
}
