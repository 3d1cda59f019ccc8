/*
 * Finds the scanner screen's toolbar, list and sync image inside a root view and stores them in
 * the activity's fields. It also makes the search and log-out buttons call the activity's search
 * and logOut methods. The button views are kept so unbind can detach their listeners.
 */
package co.alvedex.sandbox_activation18.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.alvedex.sandbox_activation18.R;

public class EventQRCodeScannerActivity_ViewBinding implements Unbinder {
    private EventQRCodeScannerActivity target;

    private View buttonSearchView;
    private View btnLogOutView;

    @UiThread
    public EventQRCodeScannerActivity_ViewBinding(EventQRCodeScannerActivity target) {
        // With no explicit root, the window's decor view is searched, so the activity's content
        // view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EventQRCodeScannerActivity_ViewBinding(final EventQRCodeScannerActivity target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if the id is absent or the view has
        // another type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.syncImg = Utils.findRequiredViewAsType(source, R.id.img_sync, "field 'syncImg'", ImageView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.button_search, "method 'search'");
        buttonSearchView = view;
        // The debouncing listener ignores further clicks on any debounced view until a posted
        // runnable re-enables clicking, so a quick double tap calls search once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.search();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_log_out, "method 'logOut'");
        btnLogOutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.logOut();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EventQRCodeScannerActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of touching the views again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
        target.syncImg = null;

        // Removing the listeners drops the views' references to the activity captured by the
        // anonymous listeners.
        buttonSearchView.setOnClickListener(null);
        buttonSearchView = null;
        btnLogOutView.setOnClickListener(null);
        btnLogOutView = null;
    }
}
