/*
 * Value record for an available update, holding version code and name, download url and optional
 * notes, with equality, hashing and text form over all four fields.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;

import app.util.UiUtils;

public final class UpdateInfo {

	public final String  notes;
	public final String  url;
	public final String  versionName;
	public final int versionCode;
	/**
	 * notes may be null; the fetch coroutine passes null when the published notes are blank.
	 */
	public UpdateInfo(int versionCode, String versionName, String url, String notes)
    {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.notes = notes;
    }
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof UpdateInfo)) return false;
            UpdateInfo other = (UpdateInfo) obj;
            if (this.versionCode != other.versionCode) return false;
            if (!Intrinsics.areEqual(this.versionName, other.versionName)) return false;
            if (!Intrinsics.areEqual(this.url, other.url)) return false;
            if (!Intrinsics.areEqual(this.notes, other.notes)) return false;
        }
        return true;
    }
    @Override
    public final int hashCode() {
        // Folds versionCode, versionName and url in order with factor 31 through UiUtils.mixHash,
        // then adds the hash of notes, or 0 when it is null.
        int partialHash = UiUtils.mixHash(this.url, UiUtils.mixHash(this.versionName, Integer.hashCode(this.versionCode) * 31, 31), 31);
        String str = this.notes;
        return partialHash + (str == null ? 0 : str.hashCode());
    }
    @Override
    public final String toString() {
        return "UpdateInfo(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", url=" + this.url + ", notes=" + this.notes + ")";
    }
}
