/*
 * Shows each registration state on the Send screen as a text and a progress percentage, until
 * release() detaches the screen and later states are dropped.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.R;

/** The registration run by the purchase-progress screen (Send): shows each state there. */
public class RegistrationTask extends RendererRegistration.RegistrationTask {
    /**
     * Kept here as well as passed to the superclass constructor.
     */
    final String udn;
    final String name;
    private Send screen;

    public RegistrationTask(Send send, String udn, String name) {
        super(send, udn, name);
        this.udn = udn;
        this.name = name;
        this.screen = send;
    }

    @Override
    protected void onStateChanged(RendererRegistration.RegistrationState state) {
        if (screen != null) {
            int text;
            // Finished states keep 100. Only opening, billing and verifying lower it, to 10, 40
            // and 70. For example, INAPP_BILLING_READY gives 40, so the close button stays hidden.
            int progress = 100;
            switch (state) {
                case OPENING: text = R.string.ztv_reg_opening; progress = 10; break;
                // The three billing states share one text and 40, so the bar holds still while
                // billing moves between them.
                case INAPP_BILLING_SETUP:
                case INAPP_BILLING_READY:
                case INAPP_BILLING_IN_PROGRESS: text = R.string.ztv_reg_billing; progress = 40; break;
                case INAPP_PURCHASE_VERIFYING: text = R.string.ztv_reg_verifying; progress = 70; break;
                case SUCCESS: text = R.string.ztv_reg_success; break;
                case ALREADY_REGISTERED: text = R.string.ztv_reg_already; break;
                case REG_IN_PROGRESS: text = R.string.ztv_reg_in_progress; break;
                case INAPP_PURCHASE_IMPOSSIBLE:
                case INAPP_PURCHASE_NO_PRODUCTS:
                case INAPP_PURCHASE_DEVELOPER_ERROR: text = R.string.ztv_reg_impossible; break;
                case INAPP_PURCHASE_CANCELED:
                case REG_CANCELED: text = R.string.ztv_reg_canceled; break;
                // Any other state shows the failure text at 100.
                default: text = R.string.ztv_reg_failed; break;
            }
            // The close button shows once the registration has ended.
            screen.updateProgress(progress, screen.context.getString(text), progress == 100);
        }
    }

    /** Stops the background work. */
    public void stop() {
        cancel();
    }

    /** Forgets the screen, so late states do not touch a closed activity. */
    public void release() {
        screen = null;
    }
}
