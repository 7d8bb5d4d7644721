package app.remote;

import android.content.DialogInterface;
import android.content.Intent;

import com.brivaza.app.MainActivity;
import com.brivaza.app.host.HostActivity;

/**
 * Confirm button of AppHelpers.showConfirmDialog (kind 3): "start" and "stop" both open host mode,
 * where this device starts or stops emitting as a node.
 */
public final class TokenActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String action;

    public TokenActionListener(int kind, MainActivity activity, String action) {
        this.kind = kind;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(activity, HostActivity.class);
        activity.startActivity(intent);
    }
}
