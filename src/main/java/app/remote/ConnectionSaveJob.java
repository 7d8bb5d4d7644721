package app.remote;

import android.widget.Toast;

import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;
import com.brivaza.app.R;

/**
 * Saves a profile built from dialog input, then connects with it.
 */
public final class ConnectionSaveJob extends p1.i_2 implements w1.p_2 {
    public final String alias;
    public final MainActivity activity;
    public final x1.m_2 portRef;
    public final String token;
    public final String label;
    public final String address;
    public final x1.m_2 titleRef;
    public final x1.m_2 sharedRef;

    public ConnectionSaveJob(String address, x1.m_2 titleRef, MainActivity mainActivity, String str, String str2, String token, x1.m_2 portRef, x1.m_2 sharedRef, n1.d_2 continuation) {
        super(2, continuation);
        this.address = address;
        this.titleRef = titleRef;
        this.activity = mainActivity;
        this.label = str;
        this.alias = str2;
        this.token = token;
        this.portRef = portRef;
        this.sharedRef = sharedRef;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        x1.m_2 dialogRef = this.portRef;
        x1.m_2 dialogRef2 = this.sharedRef;
        return new ConnectionSaveJob(this.address, this.titleRef, this.activity, this.label, this.alias, this.token, dialogRef, dialogRef2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ConnectionSaveJob) create((G1.s_2) obj, (n1.d_2) obj2)).invokeSuspend(j1.j.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RemoteHostUi.rethrowIfFailure(obj);
        String removePrefix = F1.g_2.S0(F1.g_2.S0(this.address, "https://"), "http://");
        x1.m_2 titleRef = this.titleRef;
        String str = (String) titleRef.b;
        MainActivity mainActivity = this.activity;
        // The default title is used only when titleRef holds null. The raw titleRef value is still
        // passed separately to the profile.
        if (str == null) {
            String string = mainActivity.getString(R.string.remote_remember_token_title, new Object[]{removePrefix});
            x1.h_2.d(string, "getString(...)");
            str = string;
        }
        String str2 = this.label;
        x1.h_2.b(str2);
        String str3 = this.alias;
        // A missing alias falls back to the address.
        ConnectionProfile cp = new ConnectionProfile(null, str, this.address, str2, str3 == null ? this.address : str3, this.token, "auto", null, true, 0L, 0, (String) this.portRef.b, (String) this.sharedRef.b, (String) titleRef.b, null, 18049, null);
        // The profile is saved before connectProfile runs, so it goes to the profile manager
        // whether or not the connection succeeds.
        mainActivity.getProfileManager().saveProfile(cp);
        mainActivity.refreshProfiles(true);
        Toast.makeText(mainActivity, mainActivity.getString(R.string.profile_saved), 0).show();
        RemoteHostUi.connectProfile(mainActivity, cp);
        return j1.j.a;
    }
}
