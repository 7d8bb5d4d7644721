package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import tasks.LayoutsUpdateRunnable;

/** Respuesta layout_info {layouts[], active, current} a get_layouts. */
public final class LayoutInfoCallback implements Function3 {
    public final RemoteDesktopActivity activity;
    public final int kind;

    public LayoutInfoCallback(RemoteDesktopActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object layouts, Object active, Object current) {
        this.activity.runOnUiThread(new LayoutsUpdateRunnable(this.activity, (java.util.List) layouts, ((Number) active).intValue(), (String) current));
        return Unit.INSTANCE;
    }
}
