package com.dortelix.sdk.dlna;

import android.os.SystemClock;

import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ui.UIBackend;

/**
 * Helper class to do local stuff around renderer registration.
 */
public final class RendererRegistration {

    /**
     * Logs a message.
     */
    public static void logMessage(final String msg) {
        // This only delegates to KeyLoader.
        KeyLoader.logMessage(msg);
    }

    /**
     * Sets the method that decides about renderer registrations.
     *
     * @param method the method to use
     */
    public static void setRegistrationMethod(final RendererRegistrationMethod method) {
        // The method is static, so it applies to every registration that reaches its decision step
        // afterwards. It defaults to GOOGLE_PLAY.
        registrationMethod = method;
    }

    /**
     * States in a registration process.
     */
    public enum RegistrationState {
        /**
         * The registration is being opened.
         */
        OPENING,
        /**
         * The renderer is already registered.
         */
        ALREADY_REGISTERED,
        /**
         * A registration for the renderer is already in progress.
         */
        REG_IN_PROGRESS,
        /**
         * An error occurred while opening the registration.
         */
        OPENING_ERROR,

        /**
         * The in-app billing helper is setting up.
         */
        INAPP_BILLING_SETUP,
        /**
         * In-app billing is ready to do the purchase.
         */
        INAPP_BILLING_READY,
        /**
         * In-app purchase in progress.
         */
        INAPP_BILLING_IN_PROGRESS,
        /**
         * In-app purchase is impossible.
         */
        INAPP_PURCHASE_IMPOSSIBLE,
        /**
         * No products are available for the purchase.
         */
        INAPP_PURCHASE_NO_PRODUCTS,
        /**
         * The in-app purchase failed.
         */
        INAPP_PURCHASE_FAILED,
        /**
         * The in-app purchase failed, because there is no connection to the store.
         */
        INAPP_PURCHASE_NO_SERVICE,
        /**
         * The in-app purchase failed, because the Google Play / server side setup is bad.
         */
        INAPP_PURCHASE_DEVELOPER_ERROR,
        /**
         * The user canceled the purchase.
         */
        INAPP_PURCHASE_CANCELED,
        /**
         * There was a successful purchase, receipt is being verified.
         */
        INAPP_PURCHASE_VERIFYING,
        /**
         * The user canceled the registration.
         */
        REG_CANCELED,
        /**
         * The registration failed.
         */
        REG_FAILED,
        /**
         * Receipt was already used.
         */
        RECEIPT_ALREADY_USED,
        /**
         * The session ID is not valid.
         */
        REG_BAD_SESSION_ID,
        /**
         * Bad receipt was used to register a renderer.
         */
        BAD_RECEIPT,
        /**
         * Registration was successful.
         */
        SUCCESS,
    }

    /**
     * Runs a renderer registration in the background, including the in-app billing.
     */
    public static abstract class RegistrationTask extends AsyncTask<Void, RegistrationState, Void> {

        public RegistrationTask(final Send send, final String rendererId, final String rendererName) {
            this.send = send;
            this.rendererId = rendererId;
            this.rendererName = rendererName;
        }

        /**
         * This method should be overridden to handle UI changes.
         *
         * @param state the state to handle
         */
        protected abstract void onStateChanged(RegistrationState state);

        /**
         * Runs the registration.
         *
         * @return null
         */
        @Override
        protected final Void doInBackground(final Void... params) {
            // This always returns null. The outcome is reported only through state updates.
            return runRegistration();
        }

        /**
         * Handles a new state on the UI thread.
         *
         * @param arg the new state as first element
         */
        @Override
        protected final void onProgressUpdate(final RegistrationState... arg) {
            // This runs once per state posted by updateState(). The first switch triggers side
            // effects, and the second reports final outcomes to the registration method. OPENING,
            // the billing setup, ready and in-progress states, and VERIFYING report nothing.
            state = arg[0];
            onStateChanged(state);
            switch (state) {
                case INAPP_BILLING_SETUP:
                    send.startSession();
                    break;
                case INAPP_BILLING_READY:
                    final UIBackend context = send.context;

                    if (BillingHelper.isSupported()) {
                        XmlUtils.getLogger(logClass).debug("setBillingInProgress");
                        // The purchase is marked in progress only if no failure or cancel has
                        // moved the state out of the billing phase meanwhile.
                        if (isBillingPhase()) {
                            updateState(RegistrationState.INAPP_BILLING_IN_PROGRESS);
                        }
                        BillingHelper.purchase(context, "renderer", rendererId);
                    } else {
                        setBillingNotSupported();
                    }
                    break;
                case INAPP_PURCHASE_IMPOSSIBLE:
                case INAPP_PURCHASE_NO_PRODUCTS:
                case INAPP_PURCHASE_FAILED:
                case INAPP_PURCHASE_CANCELED:
                    // cancel the open registration without blocking
                    new Thread() {
                        public final void run() {
                            if (sessionId > 0) {
                                DirectoryClient.cancelRegistration(sessionId);
                            }
                        }
                    }.start();
                    break;
            }

            switch (state) {
                case SUCCESS:
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.SUCCESS);
                    break;
                case INAPP_PURCHASE_IMPOSSIBLE:
                case INAPP_PURCHASE_NO_PRODUCTS:
                case INAPP_PURCHASE_DEVELOPER_ERROR:
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.IMPOSSIBLE);
                    break;
                case INAPP_PURCHASE_CANCELED:
                case REG_CANCELED:
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.CANCELED);
                    break;
                case INAPP_PURCHASE_NO_SERVICE:
                case INAPP_PURCHASE_FAILED:
                case BAD_RECEIPT:
                case RECEIPT_ALREADY_USED:
                case REG_BAD_SESSION_ID:
                case REG_FAILED:
                case OPENING_ERROR:
                case REG_IN_PROGRESS:
                case ALREADY_REGISTERED:
                    registrationMethod.onFinish(RendererRegistrationMethod.RegVerification.FAILED);
                    break;
            }
        }

        /**
         * @return whether the registration is in the billing phase
         */
        private boolean isBillingPhase() {
            // These states, plus OPENING, keep the wait loop in runRegistration() polling.
            return state == RegistrationState.INAPP_BILLING_SETUP ||
                    state == RegistrationState.INAPP_BILLING_READY ||
                    state == RegistrationState.INAPP_BILLING_IN_PROGRESS ||
                    state == RegistrationState.INAPP_PURCHASE_VERIFYING;
        }

        /**
         * The send object.
         */
        protected Send send;

        /**
         * The ID of the open registration session.
         */
        protected int sessionId;

        /**
         * Interval after which the open registration is refreshed while waiting.
         */
        private final static long VERIFY_TIMEOUT = 30000;

        /**
         * Called when billing is ready to do the purchase.
         */
        public final void setBillingReady() {
            XmlUtils.getLogger(logClass).debug("setBillingReady");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_BILLING_READY);
            }
        }

        /**
         * Called to notify the runner about a pending transaction.
         */
        public final void setBillingVerifying() {
            XmlUtils.getLogger(logClass).debug("setBillingVerifying");
            // Purchase was successful
            if (state == RegistrationState.INAPP_BILLING_IN_PROGRESS) {
                updateState(RegistrationState.INAPP_PURCHASE_VERIFYING);
            }
        }

        /**
         * Called to notify the runner about a failed transaction.
         */
        public final void setBillingFailed() {
            XmlUtils.getLogger(logClass).debug("setBillingFailed");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_FAILED);
            }
        }

        /**
         * Called to notify the runner about a failed transaction because there is no data connection.
         */
        public final void setBillingNoNetwork() {
            XmlUtils.getLogger(logClass).debug("setBillingNoNetwork");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_NO_SERVICE);
            }
        }

        /**
         * Called to notify the runner about a failed transaction because the Google Play / local billing
         * system setup is not correct.
         */
        public final void setBillingDeveloperError() {
            XmlUtils.getLogger(logClass).debug("setBillingDeveloperError");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_DEVELOPER_ERROR);
            }
        }

        /**
         * Called to notify the runner about a canceled transaction.
         */
        public final void setBillingCanceled() {
            XmlUtils.getLogger(logClass).debug("setBillingCanceled");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_CANCELED);
            }
        }

        /**
         * Called to notify the runner about not supported billing
         */
        public final void setBillingNotSupported() {
            XmlUtils.getLogger(logClass).debug("setBillingNotSupported");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_IMPOSSIBLE);
            }
        }

        /**
         * Called to notify the runner about no available products for the requested id
         */
        public final void setBillingNoProducts() {
            XmlUtils.getLogger(logClass).debug("setBillingNoProducts");
            if (isBillingPhase()) {
                updateState(RegistrationState.INAPP_PURCHASE_NO_PRODUCTS);
            }
        }

        /**
         * Set the state depending on the result of the verification / transaction result
         *
         * @param state frontend state for the result
         */
        private void setVerificationResult(final RegistrationState state) {
            XmlUtils.getLogger(logClass).debug("setVerificationResult:" + state);
            // Purchase was successful
            if (this.state == RegistrationState.INAPP_PURCHASE_VERIFYING ||
                    this.state == RegistrationState.OPENING) {
                updateState(state);
            }
        }

        /**
         * Registers a device in the open registration session.
         * Retry up to 5 times.
         *
         * @param udn          UDN of the device
         * @param manufacturer vendor of the device
         * @param model        name of the device
         * @return the server's result: positive on success, zero or negative on failure
         */
        public final int registerRenderer(final String udn, final String manufacturer, final String model) {
            // Retry up to 5 times
            RegistrationResponse response;
            // There are at most 5 calls, i = 0..4. The backoff after failed attempts 0..3 is 500,
            // 1000, 1500 and 2000 ms, which adds up to 5000 ms.
            for (int i = 0; ; ++i) {
                response = DirectoryClient.registerDeviceAndroid(sessionId, udn, manufacturer, model);
                // Only retry 5 times
                if (response.status == DirectoryClient.Status.OK || i >= 4) {
                    break;
                }
                SystemClock.sleep(500 * (i + 1));
            }
            // Once REG_FAILED is set, the state calls in the switch below are ignored by the guard
            // in setVerificationResult().
            if (response.status != DirectoryClient.Status.OK) {
                setVerificationResult(RegistrationState.REG_FAILED);
            }
            // The server codes are: 0 means failed, -1 a bad session, -2 a receipt already used,
            // -3 a bad receipt, and any other value counts as success.
            final int returnValue = response.data == null ? 0 : (Integer) response.data;
            switch (returnValue) {
                case 0:
                    // register device failed
                    setVerificationResult(RegistrationState.REG_FAILED);
                    break;
                case -1:
                    // bad session
                    setVerificationResult(RegistrationState.REG_BAD_SESSION_ID);
                    break;
                case -2:
                    // receipt has already been used
                    setVerificationResult(RegistrationState.RECEIPT_ALREADY_USED);
                    break;
                case -3:
                    setVerificationResult(RegistrationState.BAD_RECEIPT);
                    break;
                default:
                    // success
                    setVerificationResult(RegistrationState.SUCCESS);
                    // The local registration status is updated only on the success branch.
                    ZappoTVController2.getInstance().updateRendererRegistrationStatus(rendererId);
                    break;
            }
            return returnValue;
        }

        /**
         * Sets a state of a registration process.
         *
         * @param state what is going on from now
         */
        private void updateState(final RegistrationState state) {
            // The state is stored before the message is posted, so the polling loop sees it at
            // once. The message carries the state on to onProgressUpdate().
            this.state = state;
            final RegistrationState[] arg = new RegistrationState[]{state};
            internalHandler.obtainMessage(2,
                    new AsyncResult<RegistrationState>(this, arg)
            ).sendToTarget();
        }

        /**
         * This is volatile because it is written from callbacks and the background thread, while
         * the wait loop reads it.
         */
        private volatile RegistrationState state;
        /**
         * The ID of the renderer to register.
         */
        private String rendererId;
        /**
         * The name of the renderer we want to register.
         */
        private String rendererName;


        /**
         * The points of registration logic can be handled here. This method returns on: - success - permanent failure - user
         * cancel
         *
         * @return null
         */
        private Void runRegistration() {
            try {
                // OPENING keeps the wait loop running until a result or a billing state replaces
                // it.
                updateState(RegistrationState.OPENING);

                // A status other than OK ends the task with OPENING_ERROR. Otherwise the value is
                // a code: 0 means error, -1 in progress, -2 already registered. Any other value,
                // including other negatives, is taken as the session ID.
                RegistrationResponse response = DirectoryClient.openRegistration(ZappoTVController2.getInstance().getSessionKey(), rendererId,
                        rendererName);
                if (response.status != DirectoryClient.Status.OK) {
                    updateState(RegistrationState.OPENING_ERROR);
                } else {
                    final int returnValue = (Integer) response.data;
                    filter_result:
                    {
                        switch (returnValue) {
                            case 0:
                                updateState(RegistrationState.OPENING_ERROR);
                                break;
                            case -1:
                                updateState(RegistrationState.REG_IN_PROGRESS);
                                break;
                            case -2:
                                updateState(RegistrationState.ALREADY_REGISTERED);
                                break;
                            default:
                                sessionId = returnValue;

                                // DENY leaves the labeled block and skips the wait loop. ALLOW and
                                // USE_GOOGLE_PLAY wait in the loop below.
                                switch (registrationMethod.decide()) {
                                    case USE_GOOGLE_PLAY:
                                        updateState(RegistrationState.INAPP_BILLING_SETUP);
                                        break;
                                    case ALLOW:
                                        KeyLoader.allowRegistration(this);
                                        break;
                                    case DENY:
                                        updateState(RegistrationState.REG_FAILED);
                                        break filter_result;
                                }

                                // time of the next registration refresh
                                long nextUpdate = System.currentTimeMillis() + VERIFY_TIMEOUT;

                                // The loop polls every 200 ms. It ends only when the state leaves
                                // the billing phase and OPENING, or when an interrupt during sleep
                                // throws.
                                while (isBillingPhase() ||
                                        state == RegistrationState.OPENING) {
                                    final long curTime = System.currentTimeMillis();
                                    if (curTime <= nextUpdate) {
                                        Thread.sleep(200);
                                    } else {
                                        // Keep the session alive in case of it times out
                                        DirectoryClient.updateRegistration(sessionId);
                                        nextUpdate = curTime + VERIFY_TIMEOUT;
                                    }
                                }

                                // This switch has no effect on any branch.
                                switch (state) {
                                    case INAPP_PURCHASE_VERIFYING:
                                        break;
                                    case SUCCESS:
                                        break;
                                    default:
                                }
                        }
                    }
                }
            } catch (final InterruptedException exc) {
                // An interrupt counts as a user cancel. The server session is cancelled only if
                // one was opened.
                updateState(RegistrationState.REG_CANCELED);
                XmlUtils.getLogger(logClass).debug("sessionID=" + sessionId);
                if (sessionId > 0) {
                    DirectoryClient.cancelRegistration(sessionId);
                }
            }
            return null;
        }
    }

    /**
     * The method that decides about registrations.
     */
    private static RendererRegistrationMethod registrationMethod = RendererRegistrationMethod.GOOGLE_PLAY;

}
