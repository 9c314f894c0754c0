/*
 * Runs the call page of a door intercom. It streams the MJPEG image of one of four configured
 * contacts, places, answers and ends SIP calls to that contact through the application's shared
 * phone object, and sends per-door DTMF strings. onCreate fetches the phone, installs its
 * listeners and builds the floor-call dialog; onCreateView wires the buttons and then initializes
 * or re-registers the phone. Phone callbacks and setNewIntent feed setLineState, whose state
 * decides what the call button does and whether camera buttons are locked. Camera selection
 * toggles, so passing the selected index again stops the stream; the Free state, onPause and
 * onImageError rely on that.
 */
package de.jalrebex.contatto.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.jalrebex.contatto.CallHistory;
import de.jalrebex.contatto.LedControl;
import de.jalrebex.contatto.MyWakeLock;
import de.jalrebex.contatto.R;
import de.jalrebex.contatto.RelaisToggleAsync;
import de.jalrebex.contatto.activities.MainActivity;
import de.jalrebex.contatto.mjpeg.DoRead;
import de.jalrebex.contatto.mjpeg.MjpegView;
import de.jalrebex.contatto.services.AudioService;
import de.jalrebex.contatto.services.FloorCallService;
import de.jalrebex.contatto.ui.ImmersiveDialog;
import de.jalrebex.contatto.utils.CopyRingtone;
import de.jalrebex.contatto.utils.PrefUtils;

import java.io.File;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconnectedListener;
import org.welrivel.sdk.OnCallErrorListener;
import org.welrivel.sdk.OnCallLogAddedListener;
import org.welrivel.sdk.OnIncomingCallListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

/**
 * Serves as click listener for every button on the page and in the keypad dialog. It also serves
 * as the completion listener of DoRead stream loads, whose completion clears isLoading.
 */
public class MyCallFragment extends Fragment implements View.OnClickListener, DoRead.DoReadCompleteListener {
    private static final boolean DEBUG = false;

    /**
     * Intent extra keys. The incoming-call listener puts the first and third on the intent that
     * relaunches MainActivity, and setNewIntent reads the first two and resets them to false.
     */
    public static final String EXTRA_IS_INCOMING_CALL = "de.jalrebex.contatto.extra.incoming_call";
    public static final String EXTRA_IS_FLOOR_CALL = "de.jalrebex.contatto.extra.floor_call";
    public static final String EXTRA_INCOMING_ADRESS = "de.jalrebex.contatto.extra.incoming_adress";

    /**
     * Values of the DTMF method preference. initPhone and reInitSip map each one to the matching
     * DTMF mode of the phone config.
     */
    public static final int DTMF_SENDING_METHOD_AUTO=0;
    public static final int DTMF_SENDING_METHOD_INBAND=1;
    public static final int DTMF_SENDING_METHOD_INFO=2;
    public static final int DTMF_SENDING_METHOD_RTP=3;

    private static final String TAG = "MJPEG";

    /**
     * Directory prefix for the ringtone. The preference's ringtone name is appended to it as is,
     * so the prefix must end with a separator.
     */
    public static String RINGTONE_PATH = "/mnt/sdcard/Ringtones/";


    /**
     * Application-wide phone object, fetched in onCreate. The anonymous listeners installed on it
     * in addPhoneListeners refer to this fragment instance.
     */
    private AbtoPhone phone;

    private MjpegView mv = null;
    /**
     * Four camera buttons, where index i belongs to contact number i + 1 in the preferences. The
     * array is allocated in onCreate and filled in onCreateView, which has to happen before
     * loadContacts runs.
     */
    private Button[] cameraButtons;
    private Button btnCall;
    private Button btnKeypad;
    private Button btnMute;
    private Dialog dialogKeypad;
    private TextView keypadTextView;
    private View keypadView;
    private AudioService mAudioService;
    private FloorCallService mFloorCallService;
    /**
     * mBound and mBoundFloorCall are set only in the service connection callbacks and cleared on
     * disconnect or unbind. mAudioService and mFloorCallService are non-null only while the
     * matching flag is true.
     */
    private boolean mBound;
    private boolean mBoundFloorCall;
    /**
     * Zero-based index of the contact whose stream is shown, or -1 for none. Preference lookups
     * use selectedContact + 1.
     */
    private int selectedContact;
    /**
     * True from an incoming call until it connects. If it is still true at disconnect, the call
     * was never answered, and the LED is set to red blinking when LED state is enabled.
     */
    private boolean isUnansweredCall;
    /**
     * Account ID returned by addAccount and saved in preferences. When the phone is already
     * active, initPhone reloads it from there instead of adding an account.
     */
    private long accountID;
    private LineState myLineState;
    private BroadcastReceiver mVolumeChangedReceiver;
    private PrefUtils prefUtils;
    /**
     * True while a DoRead task is loading a stream. onContactSelection ignores every call until
     * onDoReadComplete clears this flag.
     */
    private boolean isLoading;
    private boolean sendDtmf;
    private AlertDialog floorCallDialog;
    /**
     * Last registration result from the listener, reset in onCreate. setMenu reads it so that a
     * menu set after the callback still gets the right status icon.
     */
    private static boolean isRegistered;
    /**
     * ID of the current call, taken from startCall or from the incoming-call listener. Answering,
     * hanging up and tone sending all use it, so starting another call overwrites the handle of
     * the previous one.
     */
    private static int callID;
    /**
     * Read from preferences in initPhone and reInitSip. When true, the disconnect listener
     * finishes the activity after every call.
     */
    private boolean hideAfterfinish;
    /**
     * Action bar menu stored by setMenu. Item 0 is the registration status icon, and the settings
     * items are hidden while a stream is selected. The field stays null until setMenu is called.
     */
    private Menu menu;
    /**
     * When true, registration events and unanswered calls drive LedControl.
     */
    private boolean useLedState;
    /**
     * Marks a call that a DoDtmf task placed or answered, so onPostExecute hangs up only such a
     * call. setLineState(Free) clears it, so a call that already ended is not hung up again.
     */
    private boolean isDtmfCall=false;
    /** Set when the line goes back to Free, so a DoDtmf task stops waiting for a call that failed or ended. */
    private volatile boolean callEnded;
    /**
     * Preference value compared with the DTMF_SENDING_METHOD constants.
     */
    private int dtmfMethod;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stores the menu and sets item 0 to the green or red drawable according to isRegistered. It
     * shares its lock with getMenu, which the registration callbacks use to reach the menu.
     */
    public synchronized void setMenu(Menu menu){
        this.menu=menu;
        int ressourceID;
        if(isRegistered)ressourceID=R.drawable.actionbar_green;
        else ressourceID=R.drawable.actionbar_red;
        menu.getItem(0).setIcon(getResources().getDrawable(ressourceID));
    }

    private synchronized Menu getMenu(){
        return menu;
    }


    /**
     * Shows the floor-call confirm dialog only when floor call is enabled in the preferences. The
     * show is posted through runOnUiThread, so any thread may call this. floorCallDialog is built
     * in onCreate, so onCreate must have run first.
     */
    private void signalRinging() {
        if (prefUtils.isFloorCallEnabled()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floorCallDialog.show();
                }
            });
        }
    }


    /**
     * Background task that makes sure a call to the selected contact is up, sends one DTMF string
     * digit by digit, and then hangs up a call it placed or answered. In the Free state it starts
     * a call and in the Incoming state it answers one. In Calling or RemoteAlert it uses the call
     * already in progress without setting isDtmfCall, so a call the user placed is not hung up
     * afterwards.
     */
    private class DoDtmf extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // The contact number is the zero-based selection plus one. The dialog that starts this
            // task is only built while a contact is selected.
            String addr = prefUtils.getSipAddress(selectedContact + 1);
            // Reset before the call is placed, so a Free state left over from an earlier call does
            // not end the wait below at once.
            callEnded=false;
            if (getLineState() == LineState.Free) {
                try {
                    isDtmfCall=true;
                    // startCall runs on the background thread, and its ID replaces the shared
                    // callID.
                    callID = phone.startCall(addr, accountID);
                } catch (RemoteException e) {
                    isDtmfCall=false;
                    callEnded=true;
                    e.printStackTrace();
                }
            } else if(getLineState()== LineState.Incoming){
                try {
                    isDtmfCall=true;
                    phone.answerCall(callID, 200, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Polls every 500 ms on the background thread until the connected-call listener
            // switches the line state to Calling; tones are only sent after that. A call that
            // could not be placed, failed or ended first sends none.
            while (getLineState() != LineState.Calling && !callEnded) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Returns before sending any tone. onPostExecute still runs, but by then isDtmfCall is
            // false, either from the failed start or from setLineState(Free).
            if (callEnded) return null;

            try {
                // Waits one second before each digit and two seconds after the last. For "12#"
                // that is 1 s, tone 1, 1 s, tone 2, 1 s, tone #, then 2 s: about five seconds
                // before the hang-up.
                for (int i = 0; i < params[0].length(); i++) {
                    Thread.sleep(1000);
                    phone.sendTone(callID, params[0].charAt(i));
                }
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.d("CONTATTO DTMF", e.getMessage());
                e.printStackTrace();
            } catch (RemoteException e) {
                Log.d("CONTATTO DTMF", "REMOTEEXCEPTION: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("CONTATTO DTMF", e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the tones or after the early return. It hangs up only when
         * isDtmfCall shows that this task placed or answered the call, and clears the flag first.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isDtmfCall){
                try {
                    isDtmfCall=false;
                    phone.hangUp(callID);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Destroys the shared phone object. A RemoteException is only printed.
     */
    public void shutDown() {
        try {
            phone.destroy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the page in an order the later calls rely on. The camera buttons are filled before
     * loadContacts, the keypad dialog is built before any key click, and btnCall and btnKeypad
     * exist before initPhone and setKeypad. setKeypad reads btnKeypad, and setLineState, which
     * phone callbacks call, uses btnCall.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_page, container, false);
        mv = v.findViewById(R.id.mjpegView1);
        if (mv != null) {
            mv.setResolution(1024, 768);
        }

        cameraButtons[0] = v.findViewById(R.id.buttonCam1);
        cameraButtons[1] = v.findViewById(R.id.buttonCam2);
        cameraButtons[2] = v.findViewById(R.id.buttonCam3);
        cameraButtons[3] = v.findViewById(R.id.buttonCam4);

        // The loop assumes exactly four buttons, matching the array size set in onCreate.
        final int camCount = 4;

        for (int i = 0; i < camCount; i++) cameraButtons[i].setOnClickListener(this);


        loadContacts();
        dialogKeypad = createKeypad(inflater);

        btnCall = v.findViewById(R.id.buttonCall);
        btnCall.setOnClickListener(this);
        // Stays disabled until a camera is selected or a call comes in.
        btnCall.setEnabled(false);

        Button btnToggleRelais = v.findViewById(R.id.buttonDoor);
        btnToggleRelais.setOnClickListener(this);

        btnMute = v.findViewById(R.id.buttonMute);
        btnMute.setOnClickListener(this);

        btnKeypad = v.findViewById(R.id.buttonKeypad);
        btnKeypad.setOnClickListener(this);

        // Must come after the button setup above, because registration and call callbacks from the
        // phone update these views.
        initPhone();
        setKeypad();

        //initialize VolumeChanged Receiver
        mVolumeChangedReceiver = new BroadcastReceiver() {
            // Keeps the mute button icon in step with volume broadcasts from the audio service.
            // While the service is unbound, mAudioService is null; the resulting exception is
            // caught and printed, and the icon stays unchanged.
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    //Check current mode and enable gui mute button
                    int res = mAudioService.isSilentMode() ? R.drawable.speaker_mute : R.drawable.speaker_on;
                    btnMute.setBackgroundResource(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MainActivity.myApplicationContext);
        lbm.registerReceiver(mVolumeChangedReceiver, new IntentFilter(AudioService.BROADCAST_MESSAGE_VOLUME_CHANGED));

        return v;
    }

    /**
     * Enables the keypad button, or shows it as a blind button, according to the keypad
     * preference. reInitSip calls this again.
     */
    private void setKeypad() {
        if (prefUtils.isKeypadEnabled()) {
            btnKeypad.setEnabled(true);
            btnKeypad.setBackgroundResource(R.drawable.call_keypad);
        } else {
            btnKeypad.setEnabled(false);
            btnKeypad.setBackgroundResource(R.drawable.blind_button);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setNewIntent();
    }

    /**
     * Processes the activity's current intent on each resume. Each flag is read once, reset to
     * false on the same intent, and stored back with setIntent, so a later resume without a new
     * intent does nothing. An incoming-call intent therefore selects its camera once, not every
     * time the page comes back to the front.
     */
    public void setNewIntent() {
        Log.d("CONTATTO", "OnNewIntent");

        final Intent newIntent = getActivity().getIntent();

        if ((newIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return; //Do not reprocess the intent that resumed a task from history
        }

        boolean isIncomingCall = newIntent.getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);
        newIntent.putExtra(EXTRA_IS_INCOMING_CALL, false);
        boolean isFloorCall = newIntent.getBooleanExtra(EXTRA_IS_FLOOR_CALL, false);
        newIntent.putExtra(EXTRA_IS_FLOOR_CALL, false);


        getActivity().setIntent(newIntent);

        if (isIncomingCall) {
            // Locks the floor-call service for the length of the call. The disconnect listener
            // unlocks it.
            if (mBoundFloorCall) mFloorCallService.setCallLock(true);

            // Finds the camera whose SIP address appears in the caller's URI. A result of -1
            // leaves the selection unchanged, but the line is still marked Incoming.
            int index = getCamIndexFromSipAdress(newIntent.getStringExtra(EXTRA_INCOMING_ADRESS));
            if (index > -1) {
                // If this camera is already selected, the call toggles its stream off, because
                // onContactSelection deselects a repeated index. While a load is running, it does
                // nothing.
                onContactSelection(index);
                // A screenshot is taken only when a camera matched.
                if (prefUtils.isScreenshotEnabled()) mv.getScreenshot();
            }

            setLineState(LineState.Incoming);

        } else if (isFloorCall) {
            // A floor call only shows the door dialog and leaves the line state unchanged.
            signalRinging();
        }
    }


    /**
     * Configures and starts the phone the first time, or re-registers a phone that is already
     * active. The first branch only sets the config and calls initialize(true); the initialize
     * listener adds the account and starts registration on SUCCESS. The second branch reloads the
     * saved account ID and registers again unless isRegistered is true.
     */
    private void initPhone() {
        int sipPort = prefUtils.getSipPort();
        String ringtoneName = prefUtils.getRingtone();

        useLedState = prefUtils.isLedStateActive();
        hideAfterfinish = prefUtils.isHideAfterFinishCall();

        dtmfMethod=prefUtils.getDtmfMethod();

        if (!phone.isActive()) {
            phone.getConfig().setLicenseUserId("{YOUR_LICENSE_USER_ID}");
            phone.getConfig().setLicenseKey("{YOUR_LICENSE_KEY}");
            phone.getConfig().setSipPort(sipPort);

            //codec priorities
            phone.getConfig().setCodecPriority(Codec.PCMU, AbtoPhoneCfg.CODEC_NB, (short) 250);
            phone.getConfig().setCodecPriority(Codec.PCMU, AbtoPhoneCfg.CODEC_WB, (short) 250);

            // As with PCMU, each codec gets the same value in both the NB and WB tables. Values
            // fall by 10 in the order listed, from PCMU at 250 down to H263_1998 at 140.
            phone.getConfig().setCodecPriority(Codec.PCMA, AbtoPhoneCfg.CODEC_NB, (short) 240);
            phone.getConfig().setCodecPriority(Codec.PCMA, AbtoPhoneCfg.CODEC_WB, (short) 240);

            phone.getConfig().setCodecPriority(Codec.speex_16000, AbtoPhoneCfg.CODEC_NB, (short) 230);
            phone.getConfig().setCodecPriority(Codec.speex_16000, AbtoPhoneCfg.CODEC_WB, (short) 230);

            phone.getConfig().setCodecPriority(Codec.speex_8000, AbtoPhoneCfg.CODEC_NB, (short) 220);
            phone.getConfig().setCodecPriority(Codec.speex_8000, AbtoPhoneCfg.CODEC_WB, (short) 220);

            phone.getConfig().setCodecPriority(Codec.speex_32000, AbtoPhoneCfg.CODEC_NB, (short) 210);
            phone.getConfig().setCodecPriority(Codec.speex_32000, AbtoPhoneCfg.CODEC_WB, (short) 210);

            phone.getConfig().setCodecPriority(Codec.GSM, AbtoPhoneCfg.CODEC_NB, (short) 200);
            phone.getConfig().setCodecPriority(Codec.GSM, AbtoPhoneCfg.CODEC_WB, (short) 200);

            phone.getConfig().setCodecPriority(Codec.ISAC_16000, AbtoPhoneCfg.CODEC_NB, (short) 190);
            phone.getConfig().setCodecPriority(Codec.ISAC_16000, AbtoPhoneCfg.CODEC_WB, (short) 190);

            phone.getConfig().setCodecPriority(Codec.ISAC_32000, AbtoPhoneCfg.CODEC_NB, (short) 180);
            phone.getConfig().setCodecPriority(Codec.ISAC_32000, AbtoPhoneCfg.CODEC_WB, (short) 180);

            phone.getConfig().setCodecPriority(Codec.ILBC, AbtoPhoneCfg.CODEC_NB, (short) 170);
            phone.getConfig().setCodecPriority(Codec.ILBC, AbtoPhoneCfg.CODEC_WB, (short) 170);
            phone.getConfig().setCodecPriority(Codec.G729, AbtoPhoneCfg.CODEC_NB, (short) 160);
            phone.getConfig().setCodecPriority(Codec.G729, AbtoPhoneCfg.CODEC_WB, (short) 160);

            phone.getConfig().setCodecPriority(Codec.H264, AbtoPhoneCfg.CODEC_NB, (short) 150);
            phone.getConfig().setCodecPriority(Codec.H264, AbtoPhoneCfg.CODEC_WB, (short) 150);
            phone.getConfig().setCodecPriority(Codec.H263_1998, AbtoPhoneCfg.CODEC_NB, (short) 140);
            phone.getConfig().setCodecPriority(Codec.H263_1998, AbtoPhoneCfg.CODEC_WB, (short) 140);

            phone.getConfig().setNetworkSelected(NetworkType.ANY, true);

            phone.getConfig().getECMode();
            phone.getConfig().getECTailLength();

            phone.getConfig().setRingtone(RINGTONE_PATH + ringtoneName);
            // A preference value that matches no case keeps the config's existing DTMF mode.
            switch (dtmfMethod) {
                case DTMF_SENDING_METHOD_AUTO:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.AUTO);
                    break;
                case DTMF_SENDING_METHOD_INBAND:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.INBAND);
                    break;
                case DTMF_SENDING_METHOD_INFO:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.INFO);
                    break;
                case DTMF_SENDING_METHOD_RTP:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.RTP);
                    break;
            }

            // The result arrives through the initialize listener from addPhoneListeners. onCreate
            // installs that listener before onCreateView calls this method.
            phone.initialize(true);
        } else {
            accountID = prefUtils.getAccountID();
            try {
                if (!isRegistered) {
                    phone.register();
                    Log.d("CONTATTO", "Called register method in InitPhone");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds an account built from the preferences and saves its ID, which later startCall calls
     * use. A registration expiry of 0 takes the first branch, which passes only the user name and
     * leaves domain, password and display name blank. Any other expiry passes all of those values
     * together with it.
     */
    private void addAccount() {
        String domain = prefUtils.getDomain();
        String user = prefUtils.getUser();
        String password = prefUtils.getPassword();
        String displayName = prefUtils.getDisplayName();
        int regExp = prefUtils.getRegistrationExpire();
        if (regExp == 0) accountID = phone.getConfig().addAccount("", null, user, "", null, "", 0, false, true);
        else
        accountID = phone.getConfig().addAccount(domain, null, user, password, null, displayName, regExp, false, true);
        prefUtils.setAccountID(accountID);
    }



    /**
     * Runs before onCreateView. It fetches the shared phone, installs its listeners and builds the
     * floor-call dialog, all of which onCreateView and signalRinging depend on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the ringtone copy task without waiting for it to finish.
        CopyRingtone task = new CopyRingtone(getActivity());
        task.execute();

        cameraButtons = new Button[4];
        selectedContact = -1;
        myLineState = LineState.Free;

        // The activity's Application subclass supplies the shared phone; the cast fails for any
        // other Application class.
        phone = ((AbtoApplication) getActivity().getApplication()).getAbtoPhone();
        sendDtmf=false;
        isRegistered = false;

        isLoading = false;

        prefUtils = PrefUtils.getInstance(getActivity());

        mBound = false;

        // Listeners are installed before onCreateView calls initPhone, so initialize and
        // registration results are not missed.
        addPhoneListeners();

        // Confirm dialog used for a floor call, or for a door press without a selected camera. Yes
        // runs the relay toggle for the configured time on the thread pool; No only closes the
        // dialog.
        ImmersiveDialog builder = new ImmersiveDialog(getActivity());
        builder.setTitle("Floorcall: Open door?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RelaisToggleAsync task = new RelaisToggleAsync();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefUtils.getRelayToggleTime());
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Abort
            }
        });

        this.floorCallDialog = builder.create();
    }

    /**
     * Installs every phone callback. Besides setNewIntent, these callbacks are the only callers of
     * setLineState: error and disconnect set Free, connect sets Calling, and remote ringing sets
     * RemoteAlert. An incoming call only stores callID and relaunches MainActivity, leaving
     * setNewIntent to set Incoming.
     */
    private void addPhoneListeners() {
        phone.setInitializeListener(new OnInitializeListener() {
            @Override
            public void onInitializeState(InitializeState state, String message) {
                switch (state) {
                    case SUCCESS:
                        try {
                            // addAccount sets accountID before register runs, so calls placed
                            // afterwards use the new account.
                            addAccount();
                            phone.register();
                            Log.d("CONTATTO", "Called register method in OnInitialize");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case FAIL:
                        Toast.makeText(getActivity(), "INIT FAIL", Toast.LENGTH_SHORT).show();
                        Log.d("CONTATTO", "Init fail:" + message);
                        break;
                }
            }
        });

        phone.setCallErrorListener(new OnCallErrorListener() {
            @Override
            public void onCallError(String lastError, int lastCode, String lastReason) {
                // Any call error frees the line. That also ends a waiting DoDtmf task, deselects
                // the current camera and resets the call button.
                setLineState(LineState.Free);
                Toast.makeText(getActivity(), "Call error: " + lastError + " " + lastReason, Toast.LENGTH_SHORT).show();
            }
        });

        phone.setCallConnectedListener(new OnCallConnectedListener() {
            @Override
            public void onCallConnected(int callId, String remoteUri) {
                isUnansweredCall = false;
                setLineState(LineState.Calling);
                // When sendDtmf is set, a connected call opens the door dialog.
                if(sendDtmf) onDoorBtnClick();
            }
        });

        phone.setCallDisconnectedListener(new OnCallDisconnectedListener() {
            @Override
            public void onCallDisconnected(int callId, String remoteUri, int lastStatusCode, String lastStatusReason) {
                Log.d("CONTATTO", "OnCallDisconnected");
                // Still marked unanswered at hang-up, meaning the incoming call never connected.
                if (isUnansweredCall) {
                    isUnansweredCall = false;
                    if (useLedState) LedControl.getInstance().setLedState(LedControl.LedState.RED_BLINKING);
                }
                if (mBoundFloorCall) mFloorCallService.setCallLock(false);
                // Free also deselects the current camera and re-enables the camera buttons.
                setLineState(LineState.Free);

                // Finishes the activity after every disconnect when the preference is set.
                if(hideAfterfinish) getActivity().finish();
            }
        });

        phone.setRemoteAlertingListener(new OnRemoteAlertingListener() {
            @Override
            public void onRemoteAlerting(int callId, int lastStatusCode, long accountId) {
                setLineState(LineState.RemoteAlert);
            }
        });

        phone.setIncomingCallListener(new OnIncomingCallListener() {
            @Override
            public void OnIncomingCall(int callId, String remoteUri, long accountId) {
                // Stays marked unanswered until the connect listener clears the flag.
                isUnansweredCall = true;
                try {
                    callID = callId;
                    // Uses the application context together with FLAG_ACTIVITY_NEW_TASK, which
                    // Android requires when starting an activity from a non-activity context.
                    final Intent intent = new Intent(MainActivity.myApplicationContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(EXTRA_IS_INCOMING_CALL, true);
                    intent.putExtra(EXTRA_INCOMING_ADRESS, remoteUri);
                    MainActivity.myApplicationContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each of the three callbacks sets isRegistered and, if a menu is already set, the status
        // icon; the LED follows only when useLedState is true. IllegalStateException is caught
        // because Fragment.getResources throws it while the fragment is not attached.
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override
            public void onUnRegistered(long accountId) {
                Log.d("CONTATTO", "UNREGISTERED");
                try {
                    isRegistered = false;
                    Menu m = getMenu();
                    if(m!=null)m.getItem(0).setIcon(getResources().getDrawable(R.drawable.actionbar_red));
                    if(useLedState) LedControl.getInstance().setLedState(LedControl.LedState.RED_ON);
                    Log.d("CONTATTO", "UnRegistered: " + accountId);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRegistrationFailed(long accountId, int reason, String reasonText) {
                Log.d("CONTATTO", "REGISTER FAIL");
                try {
                    isRegistered = false;
                    Menu m = getMenu();
                    if(m!=null)	m.getItem(0).setIcon(getResources().getDrawable(R.drawable.actionbar_red));
                    if(useLedState)LedControl.getInstance().setLedState(LedControl.LedState.RED_ON);
                    Log.d("CONTATTO", "Register fail: " + reasonText);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRegistered(long accountId) {
                Log.d("CONTATTO", "REGISTERED");
                try {
                    isRegistered = true;
                    Menu m = getMenu();
                    if(m!=null)m.getItem(0).setIcon(getResources().getDrawable(R.drawable.actionbar_green));
                    if(useLedState)LedControl.getInstance().setLedState(LedControl.LedState.GREEN_ON);
                    Log.d("CONTATTO", "Register success: " + accountId);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        // Adds each logged call to CallHistory. For an incoming call, tmp.png in the app's
        // external files directory is renamed to the log entry's date in milliseconds plus .png,
        // and that path is stored. The label is a localized incoming or outgoing prefix followed
        // by the caller. Exceptions are caught and logged.
        phone.setCallLogAddedListener(new OnCallLogAddedListener() {
            @Override
            public void onCallLogAdded(long callLogId) {
                try {
                    CallLog cl = phone.getCallLogById(callLogId);

                    CallHistory ch = CallHistory.loadHistory(getActivity());
                    String imagePath = null;
                    StringBuilder b = new StringBuilder();
                    if (cl.isIncoming()) {

                        File file = new File(getActivity().getExternalFilesDir(null), "tmp.png");
                        File file2 = new File(getActivity().getExternalFilesDir(null), cl.getDate().getTime() + ".png");
                        file.renameTo(file2);
                        imagePath = file2.getAbsolutePath();

                        b.append(MainActivity.myApplicationContext.getResources().getString(R.string.history_incoming_call));
                    } else {
                        b.append(MainActivity.myApplicationContext.getResources().getString(R.string.history_outgoing_call));
                    }
                    // Keeps only the display part before "<" and also drops the character just
                    // before it. For "Door <sip:x>" the index is 5, so substring(0, 4) gives
                    // "Door". An index of 0, or no "<" at all, keeps the whole string.
                    int index = cl.getNumber().indexOf("<");
                    if (index > 0)
                        b.append(cl.getNumber().substring(0, index - 1));
                    else b.append(cl.getNumber());
                    ch.add(cl.getDate().toLocaleString(), b.toString(), cl.isIncoming(), imagePath);
                    ch.saveHistory(getActivity());
                } catch (Exception e) {
                    Log.d("CONTATTO", "OnCallLog: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        });

    }

    //TODO: change for more than 4 cams with dynamic array
    private int getCamIndexFromSipAdress(String address) {

        // Checks the active contacts in order 1 to 4 and returns the zero-based index of the first
        // whose SIP address is a substring of the given address, or -1 if none matches. Substring
        // matching lets a full URI with a display name match a bare configured address. If two
        // contacts match, the lower index wins.
        boolean[] isActive = new boolean[4];
        isActive[0] = prefUtils.isContactActive(1);
        isActive[1] = prefUtils.isContactActive(2);
        isActive[2] = prefUtils.isContactActive(3);
        isActive[3] = prefUtils.isContactActive(4);

        String[] addr = new String[4];
        addr[0] = prefUtils.getSipAddress(1);
        addr[1] = prefUtils.getSipAddress(2);
        addr[2] = prefUtils.getSipAddress(3);
        addr[3] = prefUtils.getSipAddress(4);

        for (int i = 0; i < 4; i++) {
            if (isActive[i]) {
                if (address.contains(addr[i])) return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the buttons of active contacts, so inactive ones stay disabled as loadContacts
     * left them. Passing true unlocks the buttons.
     */
    private void setCamButtonLock(boolean enabled) {
        for (int i = 0; i < cameraButtons.length; i++) {
            if (prefUtils.isContactActive(i + 1)) cameraButtons[i].setEnabled(enabled);
        }
    }

    /**
     * Free means no call. Incoming means a call is ringing here. Calling is set when a call
     * connects. RemoteAlert is set by the remote alerting callback.
     */
    private enum LineState {
        Free,
        Incoming,
        Calling,
        RemoteAlert
    }

    /**
     * Synchronized with setLineState because DoDtmf polls the state from a background thread.
     */
    private synchronized LineState getLineState() {
        return this.myLineState;
    }

    /**
     * Stores the state and updates the call button and the camera lock. Only Calling uses the
     * hang-up icon; Incoming and RemoteAlert keep the call_active default, and RemoteAlert leaves
     * the buttons as they were.
     */
    private synchronized void setLineState(LineState state) {
        myLineState = state;
        int resId = R.drawable.call_active;

        switch (state) {
            case Free:
                resId = R.drawable.call_inactive;
                // No call is left for a waiting DoDtmf task to send to or hang up.
                callEnded = true;
                isDtmfCall = false;

                // Passing the selected index again deselects it, so a finished call stops the
                // stream and unlocks the tabs. If a load is still running, the call is ignored and
                // the stream stays.
                if (selectedContact > -1) onContactSelection(selectedContact);
                btnCall.setEnabled(false);
                setCamButtonLock(true);

                break;
            case Calling:
                btnCall.setEnabled(true);
                setCamButtonLock(false);
                resId = R.drawable.call_hangup;
                break;
            case Incoming:
                btnCall.setEnabled(true);
                setCamButtonLock(false);
                break;

            case RemoteAlert:
                //Nichts muss getan werden
                break;
        }
        btnCall.setBackgroundResource(resId);
    }

    /**
     * Sets the active or normal drawable for camera button 0 to 3.
     */
    private void setCamIcon(int btn, boolean activate) {
        int res = -1;

        switch (btn) {
            case 0:
                res = activate ? R.drawable.cam1_active : R.drawable.cam1_normal;
                break;
            case 1:
                res = activate ? R.drawable.cam2_active : R.drawable.cam2_normal;
                break;
            case 2:
                res = activate ? R.drawable.cam3_active : R.drawable.cam3_normal;
                break;
            case 3:
                res = activate ? R.drawable.cam4_active : R.drawable.cam4_normal;
                break;
        }
        cameraButtons[btn].setBackgroundResource(res);
    }

    /**
     * With a camera selected and no load running, passing that camera's own index takes the
     * deselect branch of onContactSelection. Playback stops and no camera is selected afterwards.
     */
    public void onImageError() {
        //re-init
        onContactSelection(selectedContact);

    }

    @Override
    public void onDoReadComplete() {
        isLoading = false;
    }

    /**
     * Toggles a camera: the selected index is deselected, and any other index switches the stream
     * to it. Nothing happens while isLoading is true. Example: camera 2 is shown and camera 3 is
     * pressed. Icon 2 returns to normal, playback stops, selectedContact becomes 2, and DoRead
     * starts loading contact 3's URL with its user and password.
     */
    private void onContactSelection(int index) {
        if (!isLoading) {
            String url = prefUtils.getCameraUrl(index + 1);
            String user = prefUtils.getCameraUser(index + 1);
            String password = prefUtils.getCameraPassword(index + 1);

            if (index == selectedContact) {
                ((MainActivity) getActivity()).setTabLock(false);
                mv.stopPlayback();
                selectedContact = -1;
                btnCall.setEnabled(false);
                btnCall.setBackgroundResource(R.drawable.call_inactive);
                setCamIcon(index, false);
                MyWakeLock.getInstance(getActivity()).release();
                menu.findItem(R.id.action_settings).setVisible(true);
                menu.findItem(R.id.action_settings_exit).setVisible(true);
            } else {
                ((MainActivity) getActivity()).setTabLock(true);
                if(menu!=null){
                    menu.findItem(R.id.action_settings).setVisible(false);
                    menu.findItem(R.id.action_settings_exit).setVisible(false);
                }
                // Set before DoRead starts, so repeated presses are ignored until
                // onDoReadComplete.
                isLoading = true;
                MyWakeLock.getInstance(getActivity()).acquire();
                if (selectedContact > -1) setCamIcon(selectedContact, false);
                if (mv.isStreaming()) mv.stopPlayback();
                selectedContact = index;
                DoRead action = new DoRead(getActivity(), mv, this);
                action.execute(url, user, password);
                // Enables calling the newly selected contact.
                btnCall.setEnabled(true);
                btnCall.setBackgroundResource(R.drawable.call_normal);
                setCamIcon(index, true);

            }
        }
    }

    /**
     * Acts on the line state. Free calls the selected contact and stores callID, Calling and
     * RemoteAlert hang up, and Incoming answers with status 200. btnCall is disabled in
     * onCreateView, in setLineState(Free) and in the deselect branch, which keeps the Free case
     * from running without a selection in those paths.
     */
    private void onCallBtnClick() {
        String sipAddress = prefUtils.getSipAddress(selectedContact + 1);
        try {
            switch (getLineState()) {
                case Free:
                    callID = phone.startCall(sipAddress, accountID);
                    break;
                case Calling:
                    phone.hangUp(callID);
                    break;
                case Incoming:
                    phone.answerCall(callID, 200, false);
                    break;
                case RemoteAlert:
                    phone.hangUp(callID);
                    break;
            }
        } catch (RemoteException e) {
            Toast.makeText(this.getActivity(), "RemoteException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works only while the audio service is bound. After the switch, the icon is read back from
     * the service's state.
     */
    private void onMuteBtnClick() {
        if (mBound) {
            mAudioService.switchSilentMode();

            int res = mAudioService.isSilentMode() ? R.drawable.speaker_mute : R.drawable.speaker_on;
            btnMute.setBackgroundResource(res);
        }
    }


    /**
     * Without a selected camera, this falls back to the floor-call dialog, which is shown only
     * when floor call is enabled. Otherwise it offers the selected contact's two doors. A door
     * with an empty DTMF string gets no button, the neutral button aborts, and if both strings are
     * empty no dialog appears. Picking a door runs DoDtmf with that door's string on the thread
     * pool.
     */
    private void onDoorBtnClick() {
        if(selectedContact==-1){
            signalRinging();
        }
        else {
            String buttonDoor1Name = prefUtils.getDoorName(selectedContact + 1, 1);
            String buttonDoor2Name = prefUtils.getDoorName(selectedContact + 1, 2);
            final String dtmfDoor1 = prefUtils.getDoorDtmf(selectedContact + 1, 1);
            final String dtmfDoor2 = prefUtils.getDoorDtmf(selectedContact + 1, 2);

            if (!(dtmfDoor1.equals(""))||!(dtmfDoor2.equals(""))) {
                ImmersiveDialog builder = new ImmersiveDialog(getActivity());
                builder.setTitle(R.string.dialog_dtmf_title);
                builder.setNeutralButton(getActivity().getResources().getString(R.string.dialog_dtmf_abort), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                if(!(dtmfDoor1.equals(""))){
                    builder.setPositiveButton(buttonDoor1Name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoDtmf task = new DoDtmf();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dtmfDoor1);
                        }
                    });
                }
                if(!(dtmfDoor2.equals(""))){
                    builder.setNegativeButton(buttonDoor2Name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoDtmf task = new DoDtmf();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dtmfDoor2);
                        }
                    });
                }
                builder.show();
            }
        }

    }

    /**
     * Builds the keypad dialog once. Digit, star and hash keys carry their character as a tag,
     * which onKeypadBtnClick appends and sends. Back and call have no tag and are matched by ID
     * instead. Every key uses this fragment as its listener and reaches onKeypadBtnClick through
     * the default branch of onClick.
     */
    private Dialog createKeypad(LayoutInflater inflater) {
        keypadView = inflater.inflate(R.layout.activity_keypad, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(keypadView);
        keypadTextView = keypadView.findViewById(R.id.textViewKeypad);

        Button key = keypadView.findViewById(R.id.buttonKeypad0);
        key.setTag("0");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad1);
        key.setTag("1");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad2);
        key.setTag("2");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad3);
        key.setTag("3");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad4);
        key.setTag("4");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad5);
        key.setTag("5");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad6);
        key.setTag("6");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad7);
        key.setTag("7");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad8);
        key.setTag("8");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypad9);
        key.setTag("9");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypadStar);
        key.setTag("*");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypadHash);
        key.setTag("#");
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypadBack);
        key.setOnClickListener(this);

        key = keypadView.findViewById(R.id.buttonKeypadCall);
        key.setOnClickListener(this);

        return builder.create();
    }

    /**
     * Back removes the last character and does nothing on empty text. Call dials the typed text
     * with the saved account and hides the dialog. Any other ID is treated as a tagged key.
     */
    private void onKeypadBtnClick(int id) {
        switch (id) {
            case R.id.buttonKeypadBack: {
                String text = keypadTextView.getText().toString();

                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    keypadTextView.setText(text);
                }
            } break;
            case R.id.buttonKeypadCall: {
                try {
                    callID = phone.startCall(keypadTextView.getText().toString(), accountID);
                    dialogKeypad.hide();
                } catch (RemoteException e) {
                    Toast.makeText(getActivity(), "Number unreachable!", Toast.LENGTH_SHORT).show();
                }
            } break;
            default: {
                String tag = keypadView.findViewById(id).getTag().toString();
                keypadTextView.append(tag);

                try {
                    // Tones go out at once only on a connected call. Otherwise the key just builds
                    // the number; for example, typing 1 then 2 while Free gives "12" for the call
                    // key.
                    if (getLineState() == LineState.Calling) phone.sendTone(callID, tag.charAt(0));
                } catch (RemoteException e) {
                    Toast.makeText(getActivity(), "Exception in sendTone: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } break;
        }
    }

    /**
     * Clears the text on every open. The width change is made on a copy of the dialog window's
     * current attributes, so the other attributes keep their values, and it is applied after show.
     * The LayoutParams width is in pixels.
     */
    private void onKeypadClick() {
        keypadTextView.setText("");
        dialogKeypad.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogKeypad.getWindow().getAttributes());
        lp.width = 290;

        dialogKeypad.getWindow().setAttributes(lp);
    }


    /**
     * Routes clicks by view ID. Any ID not listed here is taken as a keypad key, so a view given
     * this listener must either match a case or carry a tag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonCam1:
                onContactSelection(0);
                break;
            case R.id.buttonCam2:
                onContactSelection(1);
                break;
            case R.id.buttonCam3:
                onContactSelection(2);
                break;
            case R.id.buttonCam4:
                onContactSelection(3);
                break;
            case R.id.buttonCall:
                onCallBtnClick();
                break;
            case R.id.buttonMute:
                onMuteBtnClick();
                break;
            case R.id.buttonDoor:
                onDoorBtnClick();
                break;
            case R.id.buttonKeypad:
                onKeypadClick();
                break;
            default:
                onKeypadBtnClick(v.getId());
                break;
        }
    }

    /**
     * Applies changed SIP settings. An inactive phone goes through initPhone, whose initialize
     * callback adds the account and registers. An active phone gets its port, ringtone and DTMF
     * mode updated and a new account added with its ID saved, then restartSip runs. The keypad
     * button is refreshed in both cases.
     */
    public void reInitSip() {

        int sipPort = prefUtils.getSipPort();
        String ringtoneName = prefUtils.getRingtone();
        useLedState = prefUtils.isLedStateActive();
        hideAfterfinish= prefUtils.isHideAfterFinishCall();
        dtmfMethod = prefUtils.getDtmfMethod();

        if (!phone.isActive()) initPhone();
        else {
            phone.getConfig().setSipPort(sipPort);
            phone.getConfig().setRingtone(RINGTONE_PATH + ringtoneName);
            switch (dtmfMethod) {
                case DTMF_SENDING_METHOD_AUTO:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.AUTO);
                    break;
                case DTMF_SENDING_METHOD_INBAND:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.INBAND);
                    break;
                case DTMF_SENDING_METHOD_INFO:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.INFO);
                    break;
                case DTMF_SENDING_METHOD_RTP:
                    phone.getConfig().setDTMFmode(AbtoPhoneCfg.DTMF_MODE.RTP);
                    break;
            }

            addAccount();
            phone.restartSip();
        }
        setKeypad();
    }

    /**
     * Enables and paints each camera button according to its active flag, then tells the
     * floor-call service, if connected, to reload its config. It needs the cameraButtons array
     * filled by onCreateView.
     */
    public void loadContacts() {

        boolean[] isActive = new boolean[4];
        isActive[0] = prefUtils.isContactActive(1);
        isActive[1] = prefUtils.isContactActive(2);
        isActive[2] = prefUtils.isContactActive(3);
        isActive[3] = prefUtils.isContactActive(4);

        for (int i = 0; i < 4; i++) {
            int res = 0;

            switch (i) {
                case 0:
                    res = (isActive[i]) ? R.drawable.cam1_normal : R.drawable.cam1_inacitve;
                    break;
                case 1:
                    res = (isActive[i]) ? R.drawable.cam2_normal : R.drawable.cam2_inactive;
                    break;
                case 2:
                    res = (isActive[i]) ? R.drawable.cam3_normal : R.drawable.cam3_inacitve;
                    break;
                case 3:
                    res = (isActive[i]) ? R.drawable.cam4_normal : R.drawable.cam4_inacitve;
                    break;
            }

            cameraButtons[i].setEnabled(isActive[i]);
            cameraButtons[i].setBackgroundResource(res);
        }

        if (mFloorCallService != null) {
            mFloorCallService.notifyNewConfig();
        }

    }

    /**
     * Service listener
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for the in-process binder that the audio service returns.
            AudioService.LocalBinder binder = (AudioService.LocalBinder) service;
            mAudioService = binder.getService();
            // Sets the mute icon from the service's current state as soon as the service connects.
            mBound = true;

            //Check current state of silent mode
            int res = (mAudioService.isSilentMode()) ? R.drawable.speaker_mute : R.drawable.speaker_on;
            btnMute.setBackgroundResource(res);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mAudioService = null;
        }
    };


    /**
     * Binding for the floor-call service. loadContacts, setNewIntent and the disconnect listener
     * use it through mFloorCallService.
     */
    private ServiceConnection mConnectionFloorCall = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloorCallService.LocalBinderFloorCall binder = (FloorCallService.LocalBinderFloorCall) service;
            mFloorCallService = binder.getService();
            mBoundFloorCall = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundFloorCall = false;
            mFloorCallService = null;
        }
    };

    /**
     * Binds the audio service unless it is already bound, then starts the floor-call service and
     * binds it unless already bound. Because the floor-call service is also started, it keeps
     * running after unbind. The audio binding is dropped in onStop, the floor-call binding only in
     * onDestroy.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!mBound) {
            Intent intent = new Intent(getActivity(), AudioService.class);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        Intent intentFloorCall = new Intent(getActivity(), FloorCallService.class);
        getActivity().startService(intentFloorCall);

        if (!mBoundFloorCall) {
            getActivity().bindService(intentFloorCall, mConnectionFloorCall, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Leaving the page stops a running stream by toggling the selected camera off. That also
     * releases the wake lock and unlocks the tabs.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mv != null) {
            if (mv.isStreaming()) onContactSelection(selectedContact);
        }

    }

    /**
     * Drops the audio binding and hangs up any call that is not in the Free state, so no call
     * continues while the page is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
            mAudioService = null;
        }

        if (getLineState() != LineState.Free) {
            try {
                phone.hangUp(callID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frees the stream view's memory, unregisters the volume receiver registered in onCreateView,
     * and drops the floor-call binding before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (mv != null) {
            mv.freeCameraMemory();
        }

        LocalBroadcastManager.getInstance(MainActivity.myApplicationContext).unregisterReceiver(mVolumeChangedReceiver);

        if (mBoundFloorCall) {
            getActivity().unbindService(mConnectionFloorCall);
            mBoundFloorCall = false;
            mFloorCallService = null;
        }

        super.onDestroy();
    }
}
