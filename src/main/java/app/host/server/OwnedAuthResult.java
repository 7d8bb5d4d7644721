/*
 * Holds three values (an id, a credential string and an isNew flag) with value equality and
 * hashing over exactly those three.
 */
package app.host.server;

import kotlin.jvm.internal.Intrinsics;

import app.util.UiUtils;

public final class OwnedAuthResult {
    public final String credId;
    public final String credential;
    public final boolean isNew;

    public OwnedAuthResult(String credId, String credential, boolean isNew) {
        Intrinsics.checkNotNullParameter(credential, "credential");
        this.credId = credId;
        this.credential = credential;
        this.isNew = isNew;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OwnedAuthResult)) {
            return false;
        }
        OwnedAuthResult ownedAuthResult = (OwnedAuthResult) obj;
        return this.credId.equals(ownedAuthResult.credId) && Intrinsics.areEqual(this.credential, ownedAuthResult.credential) && this.isNew == ownedAuthResult.isNew;
    }

    public final int hashCode() {
        // The added Boolean.hashCode(false), like the limitedTrust=false text in toString, is a
        // constant, so it never distinguishes two results.
        return Boolean.hashCode(false) + UiUtils.mixBooleanHash(UiUtils.mixStringHash(this.credential, this.credId.hashCode() * 31, 31), 31, this.isNew);
    }

    public final String toString() {
        return "OwnedAuthResult(credId=" + this.credId + ", credential=" + this.credential + ", isNew=" + this.isNew + ", limitedTrust=false)";
    }
}
