/*
 * Base activity that keeps its subclasses attached to the sync service and switches between
 * loading, failure and alert states. onCreate injects dependencies and builds a service connection
 * around a single shared listener. onResume starts the service and either re-registers that
 * listener or binds to the service; onPause unregisters it, and onDestroy unbinds only if a bind
 * succeeded. The listener forwards sync progress and results to the fragment in content_frame when
 * that fragment is a SyncStatusListener. It also maps result codes to the onSyncSucceeded hook or
 * to the login-required dialog. Subclasses respond through the empty hooks and call showState with
 * a state code.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ISyncService;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.SyncService;
import com.torbetec.android.basis.peak.SyncServiceConnection;
import com.torbetec.android.basis.peak.SyncServiceConnectionBuilder;
import com.torbetec.android.basis.peak.SyncStatusListener;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;

import javax.inject.Inject;

public abstract class OverlayActivity extends BasisActivity {

    /**
     * True only after bindService reports success. It decides whether onResume re-adds the
     * listener or binds again, and whether onDestroy must unbind.
     */
    private boolean syncBound;
    private SyncServiceConnection serviceConnection;

    @Inject
    protected BluetoothManagerWrapper bluetoothManager;

    @Inject
    protected SyncServiceConnectionBuilder connectionBuilder;

    /**
     * One instance is reused so that removeListener in onPause gets the same reference that
     * addListener registered.
     */
    private ISyncService.Listener listener = new SyncServiceListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BasisApplication application = (BasisApplication) getApplication();
        // Must run before the builder call below, because connectionBuilder and bluetoothManager
        // are injected fields and are still null until injection.
        application.getObjectGraph().inject(this);

        serviceConnection = connectionBuilder
                .withActivity(this)
                .withListener(listener)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no Bluetooth adapter the service is neither started nor bound, so this screen never
        // receives sync callbacks.
        if (bluetoothManager.getBluetoothAdapter() != null) {
            Global.INSTANCE.startSyncService(getApplicationContext());
            // On later resumes, a successful earlier bind plus a live global service means only
            // the listener that onPause removed is re-added; otherwise the activity binds again.
            if (syncBound && Global.INSTANCE.mSyncService != null) {
                Global.INSTANCE.mSyncService.addListener(listener);
            } else {
                Intent intent = new Intent(getApplicationContext(), SyncService.class);
                // bindService returns false when binding fails, which leaves syncBound false so
                // the next resume tries again.
                syncBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded because the global service reference is null until a connection has set it.
        if (Global.INSTANCE.mSyncService != null) {
            Global.INSTANCE.mSyncService.removeListener(listener);
        }
    }

    @Override
    public void onDestroy() {
        // Android throws IllegalArgumentException when unbinding a connection that was never
        // bound, so the flag decides whether to unbind.
        if (syncBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Empty hooks for subclasses to override. onSyncSucceeded runs on the UI thread after result
     * code 0, and onRetry runs when the failure layout's retry button is tapped.
     */
    protected void onSyncSucceeded() {
    }

    protected void onLoadingFinished() {
    }

    protected void onRetry() {
    }

    /**
     * Code 1 replaces the content with a loading spinner, and code 2 with a failure layout whose
     * retry button calls onRetry. Codes 4 and 6 show dismissible dialogs over the current content,
     * and 5 shows a login prompt the user cannot dismiss. Any other value, 3 included, does
     * nothing. The method is final, so subclasses cannot change this mapping.
     */
    protected final void showState(int reason) {
        AlertDialog.Builder builder;
        switch (reason) {
            case 1:
                // setContentView swaps out the whole layout, so a subclass has to restore its own
                // content after loading or failure.
                setContentView(R.layout.loading_progress);
                LoadingUtil.showLoading(findViewById(R.id.loading_progress_layout));
                break;

            case 2:
                final OverlayActivity activity = OverlayActivity.this;
                setContentView(R.layout.loading_failed);
                Button button = (Button) findViewById(R.id.loading_retry_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onRetry();
                    }
                });
                break;

            case 6:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.habit_no_data)
                        .setMessage(R.string.habit_date_precedes);
                AlertDialog noDataDialog = builder.create();
                noDataDialog.setCanceledOnTouchOutside(true);
                noDataDialog.show();
                break;

            case 5:
                final OverlayActivity finalContext = this;
                // setCancelable(false) blocks dismissal by the back key, so the only way out is
                // the button, which logs the user out.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.overlay_login_needed_title)
                        .setMessage(R.string.overlay_login_needed_message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.overlay_login_needed_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ProfileUtil.logout(finalContext);
                                    }
                                })
                        .create()
                        .show();
                break;

            case 4:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.loading_title_failed)
                        .setMessage(R.string.loading_details_failed);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home finishes the activity; any other item goes to the superclass, and its answer is
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each callback looks up whichever fragment currently fills content_frame, so updates follow
     * fragment swaps.
     */
    private class SyncServiceListener extends ISyncService.Listener {

        @Override
        public void onStart() {
            Object frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // isAssignableFrom on the runtime class does the same test as instanceof; no fragment,
            // or one that is not a SyncStatusListener, is skipped.
            if (frag != null && SyncStatusListener.class.isAssignableFrom(frag.getClass())) {
                ((SyncStatusListener) frag).onComplete();
            }
        }

        @Override
        public void onProgress(float percentComplete) {
            Object frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (frag != null && SyncStatusListener.class.isAssignableFrom(frag.getClass())) {
                ((SyncStatusListener) frag).onProgress(percentComplete);
            }
        }

        @Override
        public void onResult(final SyncResult result) {
            Object frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (frag != null && SyncStatusListener.class.isAssignableFrom(frag.getClass())) {
                ((SyncStatusListener) frag).onResult(result);
            }

            final SyncServiceListener serviceListener = this;
            // Activity-level handling is posted with runOnUiThread because showState changes
            // views, while the fragment is called directly on the callback's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 0 calls onSyncSucceeded and code 3 opens the login prompt, state 5;
                    // other codes are ignored here, though the fragment has already received the
                    // full result.
                    switch (result.resultCode) {
                        case SyncResult.SUCCESS:
                            serviceListener.getOverlayActivity().onSyncSucceeded();
                            break;

                        case SyncResult.USER_LOGGED_OUT:
                            serviceListener.getOverlayActivity().showState(5);
                            break;

                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Gives the Runnable a named route to the outer activity.
         */
        final OverlayActivity getOverlayActivity() {
            return OverlayActivity.this;
        }
    }
}
