/*
 * Prompts for a password in a dialog, hands the typed text to ZappoTVController2, then shows a
 * follow-up notice. The static dialogShowing flag gates repeat calls. Dialog building runs on the
 * UI thread through the UIBackend, and the final create-and-show step is posted as a second
 * runnable that also registers the dialog with the backend through setDialog.
 */
package com.dortelix.sdk.dlna;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dortelix.R;
import com.dortelix.sdk.ui.UIBackend;

public class PasswordDialog {

    /**
     * Shared by all callers in the process; nothing in this class sets it back to false.
     */
    public static boolean dialogShowing = false;
    
    /**
     * Shows a password prompt on the UI thread. OK sends the typed text through the controller,
     * then shows a "Please try again now" notice. The listener receives cancels from both the
     * prompt and the notice.
     */
    public static void showPasswordDialog( final UIBackend backend, final DialogInterface.OnCancelListener listener) {
    	// The flag is set before anything is shown and is not cleared in this class, so after the
    	// first call this method returns at once unless other code resets it.
    	if( dialogShowing) return;
    	
    	dialogShowing = true;
    	try {
            // A 5 ms pause on the calling thread; if it is interrupted, the catch below swallows
            // it and nothing is posted, yet dialogShowing stays true.
            Thread.sleep(5);
            
            backend.runOnUiThread( 
                new Runnable() { public final void run() {
                    try {
                        // The backend doubles as the Context for both the builder and the
                        // EditText.
                        final AlertDialog.Builder builder=new AlertDialog.Builder(backend);
                        builder.setTitle( NetUtils.getString( R.string.ztv_TypeApplePass ));
                        
                        final EditText text = new EditText( backend);
                        text.setLines(1);
                        
                        builder.setView( text);
                        // The field's text is read when OK is clicked, not when the dialog is
                        // built.
                        builder.setPositiveButton( NetUtils.getString( R.string.ztv_ok), new ClickDebounce.DialogClickDebounce() {
                            @Override
                            public final void onDebouncedDialogClick(DialogInterface dialog) {
                                // The password is sent before the prompt is dismissed; a separate
                                // notice dialog then opens, and its cancel also reaches the
                                // caller's listener.
                                ZappoTVController2.getInstance().sendPassword( text.getText().toString());
                                dialog.dismiss();
                                AlertDialog.Builder b2 = new AlertDialog.Builder(backend);
                                b2.setOnCancelListener(listener);
                                // The notice's only button cancels rather than dismisses, so
                                // pressing it fires the listener.
                                b2.setNegativeButton("OK", new ClickDebounce.DialogClickDebounce() {
                                    @Override
                                    public final void onDebouncedDialogClick(DialogInterface dialog) {
                                        dialog.cancel();
                                    }
                                });
                                b2.setMessage("Please try again now");
                                b2.create().show();
                            }
                        });
        
                        builder.setNegativeButton(NetUtils.getString( R.string.ztv_cancel), new ClickDebounce.DialogClickDebounce() {
                            @Override
                            public final void onDebouncedDialogClick(DialogInterface dialog) {
                                dialog.cancel();
                            }
                        });
                        // Cancel and a back press on the prompt reach this listener; OK dismisses
                        // instead, so it does not.
                        builder.setOnCancelListener( listener );
                        
                        backend.runOnUiThread(new Runnable() { public final void run() { 
                            AlertDialog myDialog = builder.create();
                            backend.setDialog( myDialog);
                            myDialog.show();
                        }});
    
                    }
                    catch (Exception e1) {
                        // Any failure while building the prompt is only logged, and dialogShowing
                        // remains true afterward.
                        XmlUtils.getLogger( PasswordDialog.class).warn("Error: " + e1.getMessage(), e1);
                    }
                }}
            );
        } catch (InterruptedException e) {}
        
    }
}
