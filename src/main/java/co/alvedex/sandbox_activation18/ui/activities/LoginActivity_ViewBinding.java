/*
 * Finds the login screen's email, password and IP fields inside a root view, stores them in the
 * activity, and makes the login button call loginView. The button view is kept so unbind can later
 * detach its listener and clear the fields.
 */
package co.alvedex.sandbox_activation18.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.alvedex.sandbox_activation18.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    private View btnLoginView;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        // Without an explicit root, the window's decor view is searched, so the content view must
        // be set first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        // A missing id or a view of the wrong type throws an exception naming the field.
        target.emailField = Utils.findRequiredViewAsType(source, R.id.editText_email, "field 'emailField'", EditText.class);
        target.passwordField = Utils.findRequiredViewAsType(source, R.id.editText_password, "field 'passwordField'", EditText.class);
        target.ipField = Utils.findRequiredViewAsType(source, R.id.editText_ip, "field 'ipField'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_login, "method 'loginView'");
        btnLoginView = view;
        // Debouncing ignores repeat clicks until a posted runnable re-enables clicking, so a
        // double tap validates once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.loginView();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        // A second unbind throws because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailField = null;
        target.passwordField = null;
        target.ipField = null;

        btnLoginView.setOnClickListener(null);
        btnLoginView = null;
    }
}
