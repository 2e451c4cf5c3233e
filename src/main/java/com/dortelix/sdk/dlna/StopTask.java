package com.dortelix.sdk.dlna;

/**
 * Class for carrying out the Stop.
 */
public final class StopTask extends RendererTask
{
    @Override
    public final void run()
    {
        try
        {
            // Both paths pass the same code 5; which one runs depends on
            // BRecv.getDeviceSelected().
            if( BRecv.getDeviceSelected() )
            {
                AirPlay.execute( 5, this );
            }
            else
            {
                DlnaController.stopPlayback( 5, this );
            }
        }
        catch( java.lang.NullPointerException npe )
        {
            failed = true;
        }
    }

    /**
     *  Cancel this command.
     */
    @Override
    public final void cancel()
    {
        cancelled = true;
    }

    /**
     * Return a textual description of this command
     * @return the description of this command.
     */
    @Override
    public final String toString()
    {
        return "Stop";
    }
}
