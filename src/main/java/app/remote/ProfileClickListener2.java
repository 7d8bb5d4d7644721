/*
 * Acts on one profile as a dialog button listener, with the kind field choosing what a click does.
 * Kind 0 deletes the profile: it copies the store's profile map, removes the profile's id, saves
 * the remaining values, refreshes the list and shows a short toast. Any other kind opens the
 * profile through RemoteHostUi.openProfile.
 */
package app.remote;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;

import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileClickListener2 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity $activity;
    public final /* synthetic */ ConnectionProfile $primaryProfile;
    public final /* synthetic */ int kind;

    public ProfileClickListener2(MainActivity mainActivity, ConnectionProfile connectionProfile, int i) {
        this.kind = i;
        this.$activity = mainActivity;
        this.$primaryProfile = connectionProfile;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.$activity;
                ConnectionProfileStore store = mainActivity.getProfileManager();
                String id = this.$primaryProfile.getId();
                Intrinsics.checkNotNullParameter(id, "id");
                // The removal works on a mutable copy, and only saveProfiles writes the result
                // back. An id that is not in the map leaves the saved list with the same profiles.
                Map map = MapsKt.toMutableMap(store.getProfileMap());
                map.remove(id);
                store.saveProfiles(CollectionsKt.toList(map.values()));
                mainActivity.refreshProfiles(true);
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(mainActivity, 2131821471, 0).show();
                return;
            default:
                RemoteHostUi.openProfile(this.$activity, this.$primaryProfile);
                return;
        }
    }
}
