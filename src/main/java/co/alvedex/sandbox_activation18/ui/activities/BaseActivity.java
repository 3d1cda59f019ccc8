/*
 * Abstract activity base that fixes a creation sequence for subclasses: a pre-inflation hook,
 * inflating the layout resource the subclass supplies, ButterKnife view binding, then a
 * post-binding hook, with the base context wrapped by Calligraphy.
 */
package co.alvedex.sandbox_activation18.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void beforeInflation();
    protected abstract int getResLayout();
    protected abstract void afterInflation(Bundle extras);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        beforeInflation();
        setContentView(getResLayout());
        // Binding must follow setContentView, since the views it looks up exist only after
        // inflation.
        ButterKnife.bind(this);
        // Receives the saved instance state, which is null on a fresh launch.
        afterInflation(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
