package app.remote;

import android.content.Context;
import android.widget.Toast;

import com.brivaza.app.AuthActivity;

/**
 * Shows a long toast with the outcome of a request for $email.
 */
public final class AuthToastContinuation extends p1.i_2 implements w1.p_2 {
    public final AuthActivity this$0;
    public final Object $result;
    public final String $email;

    public AuthToastContinuation(AuthActivity authActivity, Object result, String str, n1.d_2 continuation) {
        super(2, continuation);
        this.this$0 = authActivity;
        this.$result = result;
        this.$email = str;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        return new AuthToastContinuation(this.this$0, this.$result, this.$email, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        AuthToastContinuation continuation = (AuthToastContinuation) create(obj, (n1.d_2) obj2);
        j1.j unit = j1.j.a;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RemoteHostUi.rethrowIfFailure(obj);
        // A j1.e_2 result selects the failure message. Any other result shows the message
        // formatted with the email.
        boolean failed = this.$result instanceof j1.e_2;
        Context context = this.this$0;
        Toast.makeText(context, !failed ? context.getString(2131820592, this.$email) : context.getString(2131820590), 1).show();
        return j1.j.a;
    }
}
