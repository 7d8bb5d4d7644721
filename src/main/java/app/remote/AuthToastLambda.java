package app.remote;

import android.widget.Toast;

import com.brivaza.app.AuthActivity;

/**
 * Coroutine body that shows a long toast whose message depends on $result.
 */
public final class AuthToastLambda extends p1.i_2 implements w1.p_2 {
    public final AuthActivity this$0;
    public final java.lang.Object $result;

    public AuthToastLambda(AuthActivity authActivity, java.lang.Object obj, n1.d_2 continuation) {
        super(2, continuation);
        this.$result = obj;
        this.this$0 = authActivity;
    }

    @Override
    public final n1.d_2 create(java.lang.Object obj, n1.d_2 continuation) {
        return new AuthToastLambda(this.this$0, this.$result, continuation);
    }

    @Override
    public final java.lang.Object invoke(Object obj, Object obj2) {
        AuthToastLambda authToastLambda = (AuthToastLambda) create((G1.s_2) obj, (n1.d_2) obj2);
        j1.j unit = j1.j.a;
        authToastLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object obj) {
        // Rethrows a failed resume before anything is shown.
        RemoteHostUi.rethrowIfFailure(obj);
        int i = 2131820613;
        // A j1.e_2 result selects the alternative string. Any other result keeps the default
        // string.
        if ((this.$result instanceof j1.e_2)) {
            i = 2131820612;
        }
        Toast.makeText(this.this$0, this.this$0.getString(i), 1).show();
        return j1.j.a;
    }
}
