/*
 * Holds one device's credential record in eleven final fields and builds instances in two ways.
 * The full constructor takes every value. The masked constructor and copy take a bit mask that
 * chooses which arguments are replaced, by defaults in the constructor and by the source record's
 * values in copy. Equality and hashing cover all eleven fields, so createdAt alone can make two
 * otherwise matching records unequal.
 */
package app.host.server;

import kotlin.jvm.internal.Intrinsics;

import app.util.UiUtils;

public final class DeviceCredential {
    public final String credential;
    public final long createdAt;
    public final String deviceFingerprint;
    public final String deviceId;
    public final String deviceType;
    public final String model;
    public final String name;
    /**
     * Null when the record carries no owner authorization time; the masked constructor forces null
     * when mask bit 512 is set.
     */
    public final Long ownedAuthorizedAt;
    public final boolean ownerGranted;
    public final Permissions permissions;
    public final String platform;

    /**
     * Only name and permissions are null-checked here; credential, the other strings and
     * ownedAuthorizedAt may be null, and createdAt is stored exactly as passed.
     */
    public DeviceCredential(String credential, String name, String deviceFingerprint, String deviceId, String platform, String model, String deviceType, Permissions permissions, long createdAt, Long ownedAuthorizedAt, boolean ownerGranted) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        this.credential = credential;
        this.name = name;
        this.deviceFingerprint = deviceFingerprint;
        this.deviceId = deviceId;
        this.platform = platform;
        this.model = model;
        this.deviceType = deviceType;
        this.permissions = permissions;
        this.createdAt = createdAt;
        this.ownedAuthorizedAt = ownedAuthorizedAt;
        this.ownerGranted = ownerGranted;
    }

    /**
     * Each set mask bit drops its argument: 4, 8, 16, 32 and 64 null the fingerprint, id,
     * platform, model and type; 128 swaps in Permissions.DEFAULT; 512 nulls ownedAuthorizedAt;
     * 1024 forces ownerGranted false. Credential and name are never masked, and createdAt is
     * always stamped with the current clock time. Example: mask 4|128 = 132 keeps deviceId but
     * yields a null fingerprint and default permissions.
     */
    public DeviceCredential(String credential, String name, String deviceFingerprint, String deviceId, String platform, String model, String deviceType, Permissions permissions, Long ownedAuthorizedAt, boolean ownerGranted, int mask) {
        this(credential, name, (mask & 4) != 0 ? null : deviceFingerprint, (mask & 8) != 0 ? null : deviceId, (mask & 16) != 0 ? null : platform, (mask & 32) != 0 ? null : model, (mask & 64) != 0 ? null : deviceType, (mask & 128) != 0 ? Permissions.DEFAULT : permissions, System.currentTimeMillis(), (mask & 512) != 0 ? null : ownedAuthorizedAt, (mask & 1024) != 0 ? false : ownerGranted);
    }

    /**
     * Here a set bit keeps the source record's value instead of a default: 128 keeps its
     * permissions, 512 its ownedAuthorizedAt and 1024 its ownerGranted. Every other field,
     * createdAt included, is always carried over. Example: mask 128|512 = 640 with ownerGranted
     * true returns the source record with only ownerGranted set to true.
     */
    public static DeviceCredential copy(DeviceCredential deviceCredential, Permissions permissions, Long ownedAuthorizedAt, boolean ownerGranted, int mask) {
        String credential = deviceCredential.credential;
        String name = deviceCredential.name;
        String deviceFingerprint = deviceCredential.deviceFingerprint;
        String deviceId = deviceCredential.deviceId;
        String platform = deviceCredential.platform;
        String model = deviceCredential.model;
        String deviceType = deviceCredential.deviceType;
        if ((mask & 128) != 0) {
            permissions = deviceCredential.permissions;
        }
        long createdAt = deviceCredential.createdAt;
        if ((mask & 512) != 0) {
            ownedAuthorizedAt = deviceCredential.ownedAuthorizedAt;
        }
        if ((mask & 1024) != 0) {
            ownerGranted = deviceCredential.ownerGranted;
        }
        // Credential is checked here although the full constructor accepts null, so copying a
        // record whose credential is null fails at this point.
        Intrinsics.checkNotNullParameter(credential, "credential");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        return new DeviceCredential(credential, name, deviceFingerprint, deviceId, platform, model, deviceType, permissions, createdAt, ownedAuthorizedAt, ownerGranted);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceCredential)) {
            return false;
        }
        DeviceCredential deviceCredential = (DeviceCredential) obj;
        // Nullable fields compare through Intrinsics.areEqual, which treats two nulls as equal.
        return Intrinsics.areEqual(this.credential, deviceCredential.credential) && Intrinsics.areEqual(this.name, deviceCredential.name) && Intrinsics.areEqual(this.deviceFingerprint, deviceCredential.deviceFingerprint) && Intrinsics.areEqual(this.deviceId, deviceCredential.deviceId) && Intrinsics.areEqual(this.platform, deviceCredential.platform) && Intrinsics.areEqual(this.model, deviceCredential.model) && Intrinsics.areEqual(this.deviceType, deviceCredential.deviceType) && Intrinsics.areEqual(this.permissions, deviceCredential.permissions) && this.createdAt == deviceCredential.createdAt && Intrinsics.areEqual(this.ownedAuthorizedAt, deviceCredential.ownedAuthorizedAt) && this.ownerGranted == deviceCredential.ownerGranted;
    }

    public final int hashCode() {
        // Folds the same fields that equals compares, multiplying by 31 at each step; a null field
        // adds 0.
        int h = UiUtils.mixStringHash(this.name, (this.credential == null ? 0 : this.credential.hashCode()) * 31, 31);
        String deviceFingerprint = this.deviceFingerprint;
        int hashCode = (h + (deviceFingerprint == null ? 0 : deviceFingerprint.hashCode())) * 31;
        String deviceId = this.deviceId;
        int hashCode2 = (hashCode + (deviceId == null ? 0 : deviceId.hashCode())) * 31;
        String platform = this.platform;
        int hashCode3 = (hashCode2 + (platform == null ? 0 : platform.hashCode())) * 31;
        String model = this.model;
        int hashCode4 = (hashCode3 + (model == null ? 0 : model.hashCode())) * 31;
        String deviceType = this.deviceType;
        int hashCode5 = (Long.hashCode(this.createdAt) + ((this.permissions.hashCode() + ((hashCode4 + (deviceType == null ? 0 : deviceType.hashCode())) * 31)) * 31)) * 31;
        Long ownedAuthorizedAt = this.ownedAuthorizedAt;
        return Boolean.hashCode(this.ownerGranted) + ((hashCode5 + (ownedAuthorizedAt != null ? ownedAuthorizedAt.hashCode() : 0)) * 31);
    }

    public final String toString() {
        return "DeviceCredential(credential=" + this.credential + ", name=" + this.name + ", deviceFingerprint=" + this.deviceFingerprint + ", deviceId=" + this.deviceId + ", platform=" + this.platform + ", model=" + this.model + ", deviceType=" + this.deviceType + ", permissions=" + this.permissions + ", createdAt=" + this.createdAt + ", ownedAuthorizedAt=" + this.ownedAuthorizedAt + ", ownerGranted=" + this.ownerGranted + ")";
    }
}
