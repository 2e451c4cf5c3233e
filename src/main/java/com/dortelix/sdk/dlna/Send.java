/*
 * Holds the progress views, the target URL and name, and the current RegistrationTask.
 * startSession hands the task to BillingHelper and starts RService. stopSession stops the task,
 * stops BillingHelper and clears its task, then releases the task. updateProgress writes to the
 * views, so they must be set first.
 */
package com.dortelix.sdk.dlna;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortelix.sdk.ui.UIBackend;

/**
 * Holds the progress views and the current session.
 */
public final class Send {

    public Button actionButton;
    public ProgressBar progressBar;
    public TextView  statusText;
    public UIBackend context;
    public boolean active = true;
    public String url = null;
    public String name = null;
    public RegistrationTask session = null;

    /**
     * Release comes only after BillingHelper has dropped the task.
     */
    public final void stopSession() {
        if (session != null) {
            session.stop();
        }
        BillingHelper.stop();
        BillingHelper.setTask((RegistrationTask) null);
        if (session != null) {
            session.release();
        }
        session = null;
    }

    public final void startSession() {
        BillingHelper.setTask(session);
        // context must be set, since it serves both as the Intent's Context and as the caller of
        // startService.
        Intent intent = new Intent(context, RService.class);
        context.startService(intent);
    }

    public final void updateProgress(int progress, String text, boolean action) {
        progressBar.setProgress(progress);
        statusText.setText(text);
        // GONE also removes the button from the layout, not only from view.
        actionButton.setVisibility(action ? View.VISIBLE : View.GONE);
    }
}
