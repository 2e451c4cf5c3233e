/*
 * Validates an API key with a directory service, then binds to a background service and exchanges
 * Messenger messages with it on behalf of the app. The constructor records itself as the shared
 * instance, sets up logging and optional key verification, and starts InitializerTask. That task
 * retries the key check every five seconds until the directory answers. On success it sets the
 * session key, builds the reply handler, service connection and PlaybackController, and then
 * binds. Once connected, a handshake message carries the package name, session key and test URL.
 * Replies update the renderer list, the selected renderer and the media servers, notify weakly
 * held listeners and enable or disable registered buttons; outbound requests go through
 * dispatchMessage, and closeSdk tears the session down.
 */
package com.dortelix.sdk.dlna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.service.ZappoTVService;
import com.dortelix.sdk.ui.UIBackend;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZappoTVController2 {
    
	/**
	 * Set by the private constructor, so the most recently constructed controller wins. Read by
	 * getInstance, registerButton and InitializerTask (which hands it to PlaybackController), and
	 * set back to null by closeSdk.
	 */
	private static ZappoTVController2 instance = null;
    private static final Class<?> TAG = ZappoTVController2.class;
   
	public String apiKey;
    
	/**
	 * Set to true by the constructor; closeSdk does not clear it.
	 */
	public static boolean initialized = false;
    /**
     * Static and shared by all controllers. Buttons are held weakly so that a registered view can
     * still be collected; entries whose referent is gone are pruned during each enable or disable
     * pass.
     */
    private static List<WeakReference<ZappoTVButton>> registeredButtons = new ArrayList();
    
        public static enum SessionEvent
    {
      SESSION_STARTED, BUTTON_TAPPED, REGISTRATION_STARTED, REGISTRATION_FINISHED, 
      SESSION_STARTUP_FAIL, PLAYBACK_STARTED, PLAYBACK_FINISHED;
    }
      
    /**
     * MSG_ERROR replies carry an ordinal of this enum in arg1, so the order of the constants is
     * part of the message contract.
     */
    public static enum ErrorType
    {
      PLAYBACK_PROBLEM("Problem with playback"), 
      EXCEPTION("Exception occured");
      
      private String message;
      
      private ErrorType(String msg)
      {
        this.message = msg;
      } 
      public final String getMessage()
      {
        return this.message;
      }
    }
    
    private static final Class serviceClass = ZappoTVService.class;
    private ServiceConnection serviceConnection;
    
    /**
     * Bridges the bound service to the controller: on connect it stores the service's Messenger
     * and sends the handshake, and on disconnect it drops that Messenger.
     */
    final class ServiceConnectionImpl implements ServiceConnection
    {
      private ServiceConnectionImpl() {}
      
      @Override
      public final void onServiceConnected(ComponentName className, IBinder iBinder)
      {
        try
        {
          // The handshake uses tag -1, which dispatchMessage would log as a raw number. It reads
          // sessionKey and testUrl at connect time, so both must already be set; onPostExecute
          // assigns sessionKey before it binds.
          Message msg = Message.obtain(null, -1);
          Bundle b = new Bundle();
          b.putString("pkg", ZappoTVController2.this.context.getPackageName());
          b.putString("ZappoAppKey", ZappoTVController2.this.sessionKey);
          b.putString("TestUrl", ZappoTVController2.this.testUrl);
          msg.setData(b);
          // replyTo tells the service where to answer, so its replies arrive in ControllerHandler.
          msg.replyTo = ZappoTVController2.this.replyMessenger;
          // serverMessenger is assigned before the send. Until this point, outbound calls target
          // null, and dispatchMessage catches the resulting NullPointerException, so those
          // messages are dropped.
          ZappoTVController2.this.serverMessenger = new Messenger(iBinder);
          ZappoTVController2.this.serverMessenger.send(msg);
        }
        catch (RemoteException localRemoteException) {}
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        // After a disconnect, outbound messages are dropped in the same way until the service
        // connects again.
        ZappoTVController2.this.serverMessenger = null;
      }
    }
    
    /**
     * Inbound msg.what values are ordinals of this enum, so the constant order must match the
     * order the service uses.
     */
    public static enum MessageType
    {
      MSG_UPDATE_PLAYLIST, MSG_UPDATE_VOLUME, MSG_UPDATE_TIME, MSG_UPDATE_CURRENT_MEDIAITEM, MSG_UPDATE_POSITION, 
      MSG_UPDATE_TRANSPORT_STATE, MSG_UPDATE_TRANSPORT_STATUS, MSG_UPDATE_RENDERER, MSG_UPDATE_RENDERER_LIST, 
      MSG_UPDATE_MEDIASERVER_LIST, MSG_UPDATE_MUTE, MSG_UPDATE_LOOPMODE, MSG_LOCAL_NETWORK_ON, MSG_LOCAL_NETWORK_OFF, 
      MSG_ERROR, MSG_AIRPLAY_INPUT_REQUEST, MSG_SEND_LOCALYTICS_EVENT, MSG_UPDATE_END_OF_PLAYBACK;
      
      /**
       * Scans the constants linearly; a value outside 0..17, such as 18 or -1, returns null.
       */
      public static MessageType fromOrdinal(int ordinal)
      {
        MessageType[] types;
        int count = (types = values()).length;
        for (int i = 0; i < count; i++)
        {
          MessageType type = types[i];
          if (ordinal == type.ordinal()) {
            return type;
          }
        }
        return null;
      }
    }
    
    /**
     * Handles the service's replies. It is built with the no-argument Handler constructor, so it
     * runs on the Looper of the thread that executes onPostExecute, where it is created.
     */
    final class ControllerHandler extends Handler
    {
      private ZappoTVController2 owner;
      
      ControllerHandler()
      {
        this.owner = ZappoTVController2.this;
      }
      
      @Override
	public final void handleMessage(Message msg)
      {
        MessageType messageType = MessageType.fromOrdinal(msg.what);
        switch (messageType)
        {
        case MSG_UPDATE_RENDERER: 
          // arg1 == -1 means no renderer is selected. Otherwise the payload is deserialized; if
          // that fails, the previous selection is kept but listeners are still notified.
          if (msg.arg1 == -1) {
            this.owner.selectedRenderer = null;
          } else {
            try
            {
              this.owner.selectedRenderer = (AudioControl)NetUtils.getObject(msg);
            }
            catch (IOException e) {}catch (ClassNotFoundException e) {}
          }
          // Copies the live listeners into a HashSet. This skips cleared references, and it
          // notifies a listener once even if it was added twice, since each add creates a distinct
          // WeakReference.
          Set<ZappoTVListener> listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onSelectedRendererUpdate();
          }
          XmlUtils.getLogger(ZappoTVController2.TAG).info("selectedDevice=" + (this.owner.selectedRenderer == null ? "null" : this.owner.selectedRenderer.displayName));
          
          break;
        case MSG_UPDATE_RENDERER_LIST: 
          // The size is taken before deserializing. If deserializing fails, the old list's size
          // still decides whether the buttons are shown.
          int rendererListSize = this.owner.renderers.size();
          // This lock is shared with getRenderers and registerButton, so those readers never see
          // the list between clear and addAll.
          synchronized (this.owner.renderers)
          {
            try
            {
              List<AudioControl> resultList = (List) NetUtils.getObject(msg);
              this.owner.renderers.clear();
              this.owner.renderers.addAll(resultList);
              rendererListSize = this.owner.renderers.size();
            }
            catch (IOException e) {}catch (ClassNotFoundException e) {}
          }
          listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onRendererListUpdate();
          }
          XmlUtils.getLogger(ZappoTVController2.TAG).info("renderersList=" + this.owner.renderers);
          // A non-empty list enables every registered button and an empty one disables them. In
          // the loop, a dead entry is removed and the index is stepped back so that the element
          // shifted into its place is checked. Example: with three entries and entry 1 cleared,
          // entry 1 is removed, btnIdx returns to 0 and then 1, and the loop reads the former
          // entry 2.
          if (rendererListSize > 0)
          {
            XmlUtils.getLogger(ZappoTVController2.TAG).info("Showing lumacast buttons");
            if (ZappoTVController2.registeredButtons != null)
            {
              for (int btnIdx = 0; btnIdx < ZappoTVController2.registeredButtons.size(); btnIdx++)
              {
                ZappoTVButton zappoTVButton = ZappoTVController2.registeredButtons.get(btnIdx).get();
                if (zappoTVButton != null) {
                  zappoTVButton.setEnabled(true);
                } else {
                  ZappoTVController2.registeredButtons.remove(btnIdx);
                  btnIdx--;
                }
              }
              
              XmlUtils.getLogger(ZappoTVController2.TAG).info("Showing lumacast buttons");
              if (ZappoTVController2.registeredButtons != null) {
                for (int btnIdx = 0; btnIdx < ZappoTVController2.registeredButtons.size(); btnIdx++)
                {
                  ZappoTVButton zappoTVButton = ZappoTVController2.registeredButtons.get(btnIdx).get();
                  if (zappoTVButton != null) {
                    zappoTVButton.setEnabled(true);
                  } else {
                    ZappoTVController2.registeredButtons.remove(btnIdx);
                    btnIdx--;
                  }
                }
              }
            }
          }
          else {
            ZappoTVController2.hideButtons();
            ZappoTVController2.hideButtons();
          }
          
          break;
        case MSG_UPDATE_MEDIASERVER_LIST: 
          try
          {
            // The whole map is replaced. On a deserialization failure the old map stays, and
            // listeners are notified anyway.
            this.owner.mediaServers = (HashMap<String, RendererEntry<String, DeviceMessage, MediaSession>>)NetUtils.getObject(msg);
          }
          catch (IOException e) {}catch (ClassNotFoundException e) {}
          listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onMediaServerListUpdate();
          }
          XmlUtils.getLogger(ZappoTVController2.TAG).info("mediaServersList=" + this.owner.mediaServers);
          break;
        case MSG_LOCAL_NETWORK_ON: 
          listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onNetworkUpdate(true);
          }
          break;
        case MSG_LOCAL_NETWORK_OFF: 
          listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onNetworkUpdate(false);
          }
          // When the local network is lost, the renderer picker and any progress overlay are
          // closed as well.
          RendererPicker.dismissDialog();
          this.owner.finishProgress();
          XmlUtils.getLogger(ZappoTVController2.TAG).warning("should show no network dialog");
          break;
        case MSG_ERROR: 
          // arg1 must be 0 (PLAYBACK_PROBLEM) or 1 (EXCEPTION), because it indexes values()
          // directly.
          ZappoTVController2.ErrorType parsedErrorType = ZappoTVController2.ErrorType.values()[msg.arg1];
          ZappoTVController2.handleError(parsedErrorType);
          XmlUtils.getLogger(ZappoTVController2.TAG).info("error=" + parsedErrorType.getMessage());
          break;
        case MSG_AIRPLAY_INPUT_REQUEST: 
          listenerSet = new HashSet();
          for (WeakReference<ZappoTVListener> weakReference : this.owner.listeners)
          {
            ZappoTVListener zappoTVListener = weakReference.get();
            if (zappoTVListener != null) {
              listenerSet.add(zappoTVListener);
            }
          }
          for (ZappoTVListener zappoTVListener : listenerSet) {
            zappoTVListener.onAirPlayPasswordRequested();
          }
          break;
        case MSG_SEND_LOCALYTICS_EVENT: 
          msg.getData().getInt("event");
          ZappoTVController2.noOp();
          break;
        default: 
          // Every other message type goes to PlaybackController. That controller is created in
          // onPostExecute before the service is bound, so it exists by the time any reply can
          // arrive.
          this.owner.controller.handleMessage(msg);
        }
      }
    }
    
    private Messenger serverMessenger = null;
    private Messenger replyMessenger = null;
    /**
     * Holds the Application rather than the Activity passed to the constructor, so the controller
     * does not keep that Activity alive.
     */
    private ContextWrapper context = null;
    
    /**
     * Iterating a CopyOnWriteArraySet works on a snapshot, so listeners may be added or removed
     * during a callback. WeakReference uses identity equality, so adding the same listener twice
     * stores two entries.
     */
    private Set<WeakReference<ZappoTVListener>> listeners = new CopyOnWriteArraySet<WeakReference<ZappoTVListener>>();
    private String sessionKey;
    public PlaybackController controller = null;
    private AudioControl selectedRenderer = null;
    private List<AudioControl> renderers = new ArrayList();
    private HashMap<String, RendererEntry<String, DeviceMessage, MediaSession>> mediaServers = new HashMap();
    /**
     * Set to true only at the end of a successful onPostExecute.
     */
    private boolean ready = false;
    private ControlsOverlay progressCallback = null;
    
    
    /**
     * The default test URL is built from a system property, with a fallback host. setTestUrl
     * replaces it when the directory answers OK, and the value is sent in the handshake.
     */
    private String testUrl = "http://" + System.getProperty("cinematix.testVideoHost", "203.0.113.10") + "/Lumacast_SDK_Generic_720p.mp4"; 
    
   

	public final class InitializerTask extends AsyncTask
    {
      /**
       * Written by fetchInitStatus and read by doInBackground and onPostExecute. On success its
       * data is expected to be semicolon-separated text whose first part is the session key.
       */
      private RegistrationResponse<String, DirectoryClient.Status> initResult = null;
      private ZappoTVController2 controller = ZappoTVController2.this;
      private boolean keyValid = false;
      
      public InitializerTask() {}
      
      @Override
      protected final Object doInBackground(Object... params)
      {
        Boolean valid = fetchInitStatus();
        // The test URL is a directory call too, so it is fetched here, off the main thread.
        if (valid.booleanValue()) {
          // Only the part before the first ';' is passed on: for "abc;1" the test URL is looked up
          // with "abc".
          this.controller.setTestUrl(((String)this.initResult.data).split(";")[0]);
        }
        return valid;
      }

	/**
	 * Queries the directory until the status is OK, sleeping five seconds between tries and
	 * ignoring interrupts, so it does not return while the directory keeps failing. It then reads
	 * the data: an integer above 0 means valid, 0 or a negative number means invalid, and text
	 * that is not an integer counts as valid. For example, "abc;1" fails parseInt and is accepted.
	 */
	private Boolean fetchInitStatus() {
		Thread.currentThread().setName("LCController | InitializerTask");
	    
		int status = 0;
		for (;;)
		{
			initResult = DirectoryClient.isKeyValid(this.controller.apiKey, this.controller.context.getPackageName());
			if (initResult.status == DirectoryClient.Status.OK) {
				XmlUtils.getLogger(TAG).info("Init status = " + (String)initResult.data);
				this.keyValid = false;
				try
				{
					status = Integer.valueOf(Integer.parseInt((String)initResult.data)).intValue();
					if (status > 0) {
						this.keyValid = true;
					}
				}
				catch (NumberFormatException numberFormatException) {
					this.keyValid = true;
				}
				break;
			}
			System.out.println("Bad response from Lumacast server while initializing. Retring in 5 seconds.");
			try
			{
				Thread.sleep(5000L);
			}
			catch (InterruptedException localInterruptedException) {}
		}
		
		return Boolean.valueOf(this.keyValid);
	}
      
      @Override
      protected final void onPostExecute(Object result)
      {
        if (((Boolean) result).booleanValue())
        {
          // Requires the data to have at least two ';'-separated parts, since keys[1] is read. The
          // first part becomes the session key used in the handshake.
          String[] keys = ((String)this.initResult.data).split(";");
          this.controller.sessionKey = keys[0];
          keys[1].equals("1");
          ZappoTVController2.SessionEvent.SESSION_STARTED.ordinal();
          ZappoTVController2.noOp();
          Scanner.updateNetworkType(this.controller.context);
          // The order matters here. replyMessenger and serviceConnection must exist before
          // startNetworkServices binds, because bindService uses the connection and
          // onServiceConnected sends replyMessenger as replyTo.
          this.controller.replyMessenger = new Messenger(this.controller.new ControllerHandler());
          this.controller.serviceConnection = this.controller.new ServiceConnectionImpl();
          this.controller.controller = new PlaybackController(ZappoTVController2.instance, this.controller.listeners);
          this.controller.startNetworkServices();
          this.controller.ready = true;
          System.out.println("Initialization succeeded.");
        }
        else
        {
          System.out.println("Invalid Lumacast key supplied.");
        }
      }
    }
    
    public ZappoTVController2() {}
    
    public ZappoTVController2(Activity activity, String authString, String publicKey, RendererRegistrationMethod registrationMethod)
      throws InvalidKeyException
    {
      this(activity, authString, publicKey, registrationMethod, (byte) 0);
    }
    
    /**
     * Sets instance, context and apiKey before the rest. When the registration method is not FREE,
     * it prepares SHA1withRSA verification with the loaded public key, and initVerify's
     * InvalidKeyException reaches the caller. The constructor then starts the InitializerTask
     * unless ready is set.
     */
    private ZappoTVController2(Activity activity, String authString, String publicKey, RendererRegistrationMethod registrationMethod, byte flag)
      throws InvalidKeyException
    {
      Signature signature = null;
      instance = this;
      this.context = activity.getApplication();
      this.apiKey = authString;
      initialized = true;
      
      NetUtils.init(this.context);
      
      LogManager.init(this.context);
      if (registrationMethod != RendererRegistrationMethod.FREE) {
        try
        {
          signature = Signature.getInstance("SHA1withRSA");
        }
        catch (NoSuchAlgorithmException e)
        {
          XmlUtils.getLogger(TAG).error("", e);
        }
        signature.initVerify(KeyLoader.load(publicKey));
        
        RendererRegistration.logMessage(publicKey);
      }
      RendererRegistration.setRegistrationMethod(registrationMethod);
      if (this.ready) {
        XmlUtils.getLogger(TAG).warning("controller has been already initialized");
      } else {
        new InitializerTask().execute(new Void[0]);
      }
    }
    
    public static ZappoTVController2 getInstance()
    {
      return instance;
    }
    
    /**
     * A null listener is ignored. Every call adds a new weak entry, even for a listener that is
     * already registered.
     */
    public final void addListener(ZappoTVListener listener)
    {
      if (listener != null)
      {
        this.listeners.add(new WeakReference(listener));
        XmlUtils.getLogger(getClass()).info("Listener registered");
      }
    }
    
    /**
     * Removes every entry whose referent is toRemove, and prunes cleared entries along the way.
     * Removing while iterating works because the iterator walks a copy-on-write snapshot.
     */
    public final void removeListener(ZappoTVListener toRemove)
    {
      if (toRemove != null)
      {
        for (Iterator<WeakReference<ZappoTVListener>> iterator = this.listeners.iterator(); iterator.hasNext();)
        {
          WeakReference<ZappoTVListener> listenerWeakReference = iterator.next();
          ZappoTVListener zappoTVListener = listenerWeakReference.get();
          if ((zappoTVListener == null) || (zappoTVListener == toRemove)) {
            this.listeners.remove(listenerWeakReference);
          }
        }
        this.listeners.remove(toRemove);
      }
    }
    
    public final void startNetworkServices()
    {
      XmlUtils.getLogger(getClass()).info("Starting network services");
      Intent serviceIntent = new Intent(this.context, serviceClass);
      // Uses the connection created in onPostExecute, so this must run only after initialization
      // succeeds. The flags value 9 is passed to bindService as given.
      this.context.bindService(serviceIntent, this.serviceConnection, 9);
    }
    
    /**
     * Negative tags (-1 handshake, -2 close, -8 password) are logged as numbers, and other tags as
     * OutboundMessage names. A null target or a RemoteException is caught, and the message is
     * dropped without notice.
     */
    private static void dispatchMessage(Message message, Messenger target)
    {
      XmlUtils.getLogger(TAG).info("Sending to servers: " + (message.what < 0 ? Integer.valueOf(message.what) : ServiceMessages.OutboundMessage.fromOrdinal(message.what)));
      try
      {
        target.send(message);
      }
      catch (NullPointerException e) {}catch (RemoteException e) {}
    }
    
    private static void sendMessageWithArg(int msgTag, int arg, Messenger messenger)
    {
      Message message = Message.obtain(null, msgTag);
      message.arg1 = arg;
      dispatchMessage(message, messenger);
    }
    
    private void sendToServer(Message message)
    {
      dispatchMessage(message, this.serverMessenger);
    }
    
    final void sendMessageToServer(int msgTag, int arg)
    {
      sendMessageWithArg(msgTag, arg, this.serverMessenger);
    }
    
    final void sendMessageType(int msgTag)
    {
      sendMessageWithArg(msgTag, 0, this.serverMessenger);
    }
    
	public static void noOp() {}
    /**
     * The payload is serialized into the message. If serialization throws IOException, the error
     * is logged and nothing is sent.
     */
    final void sendToServers(ServiceMessages.OutboundMessage messageType, Object payload, int arg)
    {
      Message message = Message.obtain();
      message.what = messageType.ordinal();
      message.arg1 = arg;
      try
      {
        NetUtils.putObject(message, payload);
      }
      catch (IOException e)
      {
        XmlUtils.getLogger(TAG).error("sendToServers", e);
        return;
      }
      dispatchMessage(message, this.serverMessenger);
    }
    
    public final List<AudioControl> getRenderers()
    {
      synchronized (this.renderers)
      {
        // Returns a copy made under the lock, so callers can iterate it without holding the lock.
        return new ArrayList(this.renderers);
      }
    }
    
    public final String getSessionKey()
    {
      return this.sessionKey;
    }
    
    public final void selectRenderer(String udn)
    {
      Message message = Message.obtain();
      message.what = ServiceMessages.OutboundMessage.MSG_RENDERER_SELECT.ordinal();
      // A null udn is sent with arg1 -1, meaning clear the selection; any other udn is sent with
      // arg1 1. The udn goes in the bundle either way.
      message.arg1 = (udn == null ? -1 : 1);
      Bundle data = new Bundle();
      data.putString("udn", udn);
      message.setData(data);
      sendToServer(message);
    }
    
    public final void sendPassword(String password)
    {
      Message message = Message.obtain();
      // A negative tag like -1 and -2, so dispatchMessage logs it as a number rather than an
      // OutboundMessage name.
      message.what = -8;
      Bundle data = new Bundle();
      data.putString("pass", password);
      message.setData(data);
      sendToServer(message);
    }
    
    public final void updateRendererRegistrationStatus(String ud)
    {
      Message message = Message.obtain();
      message.what = ServiceMessages.OutboundMessage.MSG_UPDATE_RENDERER_REGISTRATION_STATUS.ordinal();
      Bundle data = new Bundle();
      data.putString("udn", ud);
      message.setData(data);
      sendToServer(message);
    }
    
    public final void rescanRenderers()
    {
      sendMessageType(ServiceMessages.OutboundMessage.MSG_RENDERER_RESCAN.ordinal());
    }
    
    public final String getSelectedRendererUdn()
    {
      return this.selectedRenderer == null ? null : this.selectedRenderer.uuid;
    }
    
    public final AudioControl getSelectedRenderer()
    {
      return this.selectedRenderer;
    }
    
    public static void showControls(Activity activity, List<ZappoTVMediaItem> musicList, String title, String artist)
    {
      // Queues the items starting at index 0 before starting the overlay, so the overlay opens
      // with the queue already filled.
      MediaUtils.queueItems(musicList, 0, title, artist);
      
      UIBackend.start(activity, UIBackend.ElementKind.CONTROLS_OVERLAY);
    }
    
    public static void handleError(ErrorType error)
    {
      switch (error)
      {
      case PLAYBACK_PROBLEM: 
        break;
      case EXCEPTION: 
        break;
      default: 
        break;
      }
    }
    
    /**
     * The new button's enabled state comes from the current renderer count, read under the
     * renderers lock. With no instance the count is 0, so the button starts disabled.
     */
    public static void registerButton(ZappoTVButton buttonView)
    {
      if (registeredButtons != null)
      {
        registeredButtons.add(new WeakReference(buttonView));
        int size = 0;
        if (instance != null) {
          synchronized (instance.renderers)
          {
            size = instance.renderers.size();
          }
        }
        if (size == 0) {
          buttonView.setEnabled(false);
        } else {
          buttonView.setEnabled(true);
        }
      }
    }
    
    /**
     * Disables the live buttons and uses the same remove-and-step-back pruning as the enable pass
     * in ControllerHandler.
     */
    private static void hideButtons()
    {
      XmlUtils.getLogger(TAG).info("Hiding lumacast buttons");
      if (registeredButtons != null) {
        for (int btnIdx = 0; btnIdx < registeredButtons.size(); btnIdx++)
        {
          ZappoTVButton zappoTVButton = registeredButtons.get(btnIdx).get();
          if (zappoTVButton != null) {
            zappoTVButton.setEnabled(false);
          } else {
            registeredButtons.remove(btnIdx);
            btnIdx--;
          }
        }
      }
    }
    
    /**
     * Steps, in order: reset PlaybackController, send tag -2 with the package name, unbind the
     * service, close the progress overlay, disable the buttons, clear the listeners, and null out
     * instance. With no instance, the NullPointerException thrown at controller.getClass() is
     * caught, and every step after the reset is skipped. A null serverMessenger only skips the
     * close message, and unbinding when not bound throws IllegalArgumentException, which is
     * caught.
     */
    public static void closeSdk()
    {
      try
      {
        XmlUtils.getLogger(TAG).warning("Closing Lumacast SDK");
      }
      catch (NullPointerException e) {}
      try
      {
        PlaybackController.reset();
        ZappoTVController2 controller = instance;
        XmlUtils.getLogger(controller.getClass()).info("Stopping network services");
        Message message = null;
        try
        {
          message = Message.obtain(null, -2);
          Bundle data = new Bundle();
          data.putString("pkg", controller.context.getPackageName());
          message.setData(data);
          message.replyTo = controller.replyMessenger;
          controller.serverMessenger.send(message);
        }
        catch (RemoteException e) {}catch (NullPointerException e) {}
        if (controller.serviceConnection != null) {
          try
          {
            controller.context.unbindService(controller.serviceConnection);
          }
          catch (IllegalArgumentException e) {}
        }
        instance.finishProgress();
        hideButtons();
        instance.listeners.clear();
        instance = null;
      }
      catch (NullPointerException e) {}
    }
    
    public final void setTestUrl(String sessionKey)
    {
      // Makes a directory request with the given key and changes testUrl only when the status is
      // OK; on any other status the previous URL stays.
      RegistrationResponse<String, DirectoryClient.Status> response = DirectoryClient.getTestUrl(sessionKey);
      if (response.status == DirectoryClient.Status.OK)
      {
        this.testUrl = ((String)response.data);
        XmlUtils.getLogger(TAG).info("testUrl=" + this.testUrl);
      }
    }
    
    public final void finishProgress()
    {
      // Does nothing until setProgressCallback has supplied an overlay.
      if (this.progressCallback != null) {
        this.progressCallback.finishActivity();
      }
    }
    
    /** The selected renderer's name, or null when none is selected. */
    public final String getDeviceName()
    {
      return this.selectedRenderer == null ? null : this.selectedRenderer.displayName;
    }

    public final SharedPreferences getSharedPreferences(String name, int mode)
    {
      return this.context.getSharedPreferences(name, mode);
    }

    public final void setProgressCallback(ControlsOverlay progressCallback)
    {
      this.progressCallback = progressCallback;
    }
    
    public final List<ZappoTVRenderer> getRendererInfos()
    {

      // Builds a fresh ZappoTVRenderer for each renderer. The renderer's baseName becomes the
      // friendly name.
      ArrayList<ZappoTVRenderer> infos = new ArrayList();
      for (AudioControl device : this.renderers)
      {
        ZappoTVRenderer renderer = new ZappoTVRenderer();
        renderer.setUuid(device.uuid);
        renderer.setDisplayName(device.displayName);
        renderer.setFriendlyName(device.baseName);
        renderer.setIcon(device.icon);
        infos.add(renderer);
      }
      return infos;
    }
    
    public final ZappoTVRenderer getRendererByUuid(String uuid)
    {

      // Returns the first renderer whose uuid matches, or null when none does. uuid must not be
      // null, since equals is called on it.
      for (AudioControl device : this.renderers) {
        if (uuid.equals(device.uuid))
        {
          ZappoTVRenderer renderer = new ZappoTVRenderer();
          renderer.setUuid(device.uuid);
          renderer.setDisplayName(device.displayName);
          renderer.setFriendlyName(device.baseName);
          renderer.setIcon(device.icon);
          return renderer;
        }
      }
      return null;
    }
}
