/*
 * Dialog button listener that hands the unlinking of a node link to
 * NodeHostActionsKt.launchUnlink. It passes on the host, the link, the container to redraw, the
 * dialog and the onConfirm callback, and keeps no state of its own.
 */
package app.remote;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivaza.app.MainActivity;

import kotlin.jvm.functions.Function0;

/** Confirms unlinking a node: the link is removed and the panel refreshed. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final CloudNodeLinkSummary2 link;
    public final LinearLayout container;
    public final AlertDialog dialog;
    public final Function0 onConfirm;

    public DialogClickHandler(MainActivity activity, CloudHostSummary host, CloudNodeLinkSummary2 link, LinearLayout container, AlertDialog dialog, Function0 onConfirm) {
        this.activity = activity;
        this.host = host;
        this.link = link;
        this.container = container;
        this.dialog = dialog;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The button that was pressed (which) is not looked at, so every button this listener is
        // attached to unlinks.
        NodeHostActionsKt.launchUnlink(this.activity, this.host, this.link, this.container, this.dialog, this.onConfirm);
    }
}
