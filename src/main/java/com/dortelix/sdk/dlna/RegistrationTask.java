package com.dortelix.sdk.dlna;

/** The registration run by the purchase-progress screen (Send): shows each state there. */
public class RegistrationTask extends RendererRegistration.RegistrationTask {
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
            // PHASE2: the state's own text and progress per RegistrationState.
            screen.updateProgress(state.ordinal(), state.name(), state != RendererRegistration.RegistrationState.OPENING);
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
