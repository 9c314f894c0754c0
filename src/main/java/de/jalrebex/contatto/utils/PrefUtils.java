/*
 * Gives typed read access to the app's default shared preferences, plus one write for the account
 * id, through a single process-wide instance. Account and feature keys come from string resources.
 * Per-contact and per-door keys are built by formatting the patterns below with numeric ids.
 * Numeric settings kept as strings are parsed with Integer.valueOf on every read.
 */
package de.jalrebex.contatto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.jalrebex.contatto.R;

public class PrefUtils
{
	/**
	 * Created lazily by the synchronized getInstance; after the first call, the context passed to
	 * later calls is ignored.
	 */
	private static PrefUtils instance;


	private SharedPreferences sharedPreferences;
	private final Context applicationContext;

	private final String PREF_PATTERN_CONTACT_ACTIVE = "pref_active_contact_%d"; //contact id
	private final String PREF_PATTERN_SIP_ADDRESS = "pref_sip_address_contact_%d"; //contact id
	private final String PREF_PATTERN_VIDEO_URL = "pref_url_video_contact_%d"; //contact id
	private final String PREF_PATTERN_CAM_USER = "pref_cam_user_contact_%d"; //contact id
	private final String PREF_PATTERN_CAM_PASSWORD = "pref_cam_password_contact_%d"; //contact id
	/**
	 * The door number is formatted first and the contact id second, matching the argument order in
	 * getDoorName and getDoorDtmf; door 2 of contact 7 gives "pref_name_door2_contact_7".
	 */
	private final String PREF_PATTERN_DOOR_NAME = "pref_name_door%d_contact_%d"; //door id, contact id
	private final String PREF_PATTERN_DOOR_DTMF = "pref_dtmf_door%d_contact_%d"; //door id, contact id



	private PrefUtils(Context applicationContext)
	{
		// Keeping the application context rather than the caller's means the singleton does not
		// hold on to an activity.
		this.applicationContext = applicationContext.getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.applicationContext);
	}

	public static synchronized PrefUtils getInstance(Context applicationContext)
	{
		if(instance == null)
		{
			instance = new PrefUtils(applicationContext);
		}
		return instance;
	}

	private void put(String prefName, String prefValue)
	{
		// commit writes synchronously and blocks the caller until the write finishes; its success
		// result is ignored.
		sharedPreferences.edit().putString(prefName, prefValue).commit();
	}

	private void put(String prefName, long prefValue)
	{
		sharedPreferences.edit().putLong(prefName, prefValue).commit();
	}

	private String get(String prefName, String defValue)
	{
		return sharedPreferences.getString(prefName, defValue);
	}

	private boolean get(String prefName, boolean defValue)
	{
		return sharedPreferences.getBoolean(prefName, defValue);
	}

	private long get(String prefName, long defValue)
	{
		return sharedPreferences.getLong(prefName, defValue);
	}

	public String getDomain()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_DOMAIN), "");
	}
	public String getUser()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_USER), "");
	}
	public String getPassword()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_PASSWORD), "");
	}

	public String getDisplayName()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_DISPLAY_NAME), "");
	}

	public int getRegistrationExpire()
	{
		// An unset key yields "0", but a stored non-numeric string makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_REG_EXPIRE), "0"));
	}
	public int getSipPort()
	{
		// Port 5060 is used when no port has been stored.
		return Integer.valueOf(get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_SIP_PORT), "5060"));
	}

	public String getRingtone()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_RINGTONES), "");
	}

	public boolean isLedStateActive()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_LED), true);
	}

	public boolean isHideAfterFinishCall()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_HIDE_AFTER_FINISH), false);
	}
	public int getDtmfMethod()
	{
		return Integer.valueOf(get(applicationContext.getString(R.string.PREF_KEY_DTMF_METHOD), "2"));
	}

	public void setAccountID(long account_id)
	{
		put(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_ID), account_id);
	}

	public long getAccountID()
	{
		// Returns -1 when no account id has been saved, so callers can tell an unset id apart from
		// a real one.
		return get(applicationContext.getString(R.string.PREF_KEY_ACCOUNT_ID), -1L);
	}

	public boolean isContactActive(int contactId)
	{
		// Contact 3 reads key "pref_active_contact_3" and counts as inactive when that key is
		// absent.
		return get(String.format(PREF_PATTERN_CONTACT_ACTIVE, contactId), false);
	}

	public String getSipAddress(int contactId)
	{
		return get(String.format(PREF_PATTERN_SIP_ADDRESS, contactId), "");
	}

	public String getCameraUrl(int contactId)
	{
		return get(String.format(PREF_PATTERN_VIDEO_URL, contactId), "");
	}

	public String getCameraUser(int contactId)
	{
		return get(String.format(PREF_PATTERN_CAM_USER, contactId), "");
	}

	public String getCameraPassword(int contactId)
	{
		return get(String.format(PREF_PATTERN_CAM_PASSWORD, contactId), "");
	}

	public String getDoorName(int contactId, int doorNumber)
	{
		return get(String.format(PREF_PATTERN_DOOR_NAME, doorNumber, contactId), "");
	}

	public String getDoorDtmf(int contactId, int doorNumber)
	{
		return get(String.format(PREF_PATTERN_DOOR_DTMF, doorNumber, contactId), "");
	}

	public boolean isFloorCallEnabled()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_ENABLE_FLOOR_CALL), false);
	}

	public String getFloorCallRingtone()
	{
		// Falls back to the "bigben.WAV" file name when no floor-call ringtone has been chosen.
		return get(applicationContext.getString(R.string.PREF_KEY_FLOOR_CALL_RINGTONES), "bigben.WAV");
	}

	public int getFloorCallRingtoneDuration()
	{
		return Integer.valueOf(get(applicationContext.getString(R.string.PREF_KEY_FLOOR_CALL_DURATION), "10"));
	}
	public boolean isKeypadEnabled()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_KEYPAD), false);
	}
	public boolean isScreenshotEnabled()
	{
		return get(applicationContext.getString(R.string.PREF_KEY_TAKE_SCREENSHOT), true);
	}

	public int getRelayToggleTime()
	{
		return Integer.valueOf(get(applicationContext.getString(R.string.PREF_KEY_FLOOR_CALL_RELAY_TOGGLE_TIME), "3"));
	}
}
