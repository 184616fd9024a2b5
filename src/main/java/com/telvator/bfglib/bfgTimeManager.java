/*
 * Keeps the offset between the device clock and a server clock, read from the Date header of a
 * HEAD request, and uses it for adjusted times and the first-launch date. The delta is saved in
 * bfgSettings and loaded at construction. A fetch runs on every app resume, and from startService
 * when no update has happened this session. If the device is offline, the fetch runs again once
 * connectivity changes. A successful fetch stores the new delta, marks the session updated and
 * posts NOTIFICATION_DID_UPDATE; app pause clears that mark.
 */
package com.telvator.bfglib;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * bfgTimeManager queries the server for its authoritative clock time and sends a notification after
 * updating the delta between local and server times.
 */
@SuppressWarnings({"UnusedDeclaration","BooleanMethodIsAlwaysInverted"})
public class bfgTimeManager
{
	//******************************  Static Constants  ******************************
	public  static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
	public  static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";
	public  static final String NOTIFICATION_DID_UPDATE             = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
    // With a sensitivity of 0, getForgivingDeltaInMilliseconds returns the delta unchanged. A
    // larger value would turn offsets of at most that size into 0.
    private static final long   DELTA_SENSITIVITY_IN_MILLISECONDS   = 0;
	// Pattern for HTTP Date headers; Locale.US is used with it so day and month names parse the
	// same on any device locale.
	private static final String DATE_FORMAT                         = "EEE',' dd MMM yyyy HH:mm:ss z";
	// Settings key of the history map, and the field in it that holds the first-launch epoch time;
	// both are used by getFirstLaunchDateTime.
	public  static final String   HISTORY_KEY                       = "hist";
	public  static final String   HISTORY_EPOCH_KEY                 = "st";
	public  static final String BFGDateTimeFormatStringRFC3339      = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	private static final long MS_PER_DAY                            = 86_400_000L;

	//******************************  Private Constants  ******************************
	private static final String TAG                   = bfgTimeManager.class.getSimpleName();
	private static final String TIME_STAMP_SERVER_URL = "http://time-cdn.example/";

	//******************************  Member Variables ******************************
	// Volatile: both are set on Volley's network thread and read on the main thread.
	private volatile boolean mDidUpdateThisSession = false;
	// Device time minus server time, positive when the device clock runs ahead. For example,
	// device 10,000 and server 9,400 give 600.
	private volatile long    mDeltaInMilliSeconds;
	// Set before each request, including an offline attempt, and read in parseNetworkResponse to
	// measure the round trip.
	private Date    mServerTimeRequestStartDate;

	//******************************  Member Variables ******************************
	private long mFirstLaunchDtmMs = Long.MIN_VALUE;

	//******************************  Singleton Methods ******************************
	private static final Gateway sGateway = new Gateway(TAG);
	private static bfgTimeManager sSharedInstance = null;
	public static bfgTimeManager sharedInstance()
	{
		// Waits on sGateway, which initialize opens only after assigning sSharedInstance.
		sGateway.waitUntilOpen();
        return(sSharedInstance);
	}

	private bfgTimeManager()
	{
		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

		// Initialize delta.
		mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);

		// The method names given here match notification_app_paused and notification_app_resumed
		// below, which handle these events.
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if(null != notificationCenter)
		{
			notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
			notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
		}

		mDidUpdateThisSession = false;
	}

	static void mockInitialize(bfgTimeManager instance) { }

	public static void initialize()
	{
		bfgLog.debug(TAG, "STARTUP: initialize called");
        sSharedInstance = new bfgTimeManager();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        sGateway.open();
	}

	//******************************  Property Accessors ******************************
	@SuppressWarnings("unused")
	public final void startService() {
		// Skips the request once a delta has been set this session; notification_app_paused clears
		// the flag.
		if (!mDidUpdateThisSession) {
			fetchServerCurrentTime();
		}
	}

	public final long getForgivingDeltaInMilliseconds() {
		return Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS ? mDeltaInMilliSeconds : 0;
	}

    public final boolean getDidUpdateThisSession()
    {
        return(mDidUpdateThisSession);
    }

	private void setCurrentEpochTime(long inCurrentEpochTimeInMilliseconds)
	{
		// The argument already includes the round-trip compensation, so the delta is measured
		// against the device clock at the time of the response.
		long newDeltaInMilliSeconds = getDeviceDtmMs() - inCurrentEpochTimeInMilliseconds;
		mDeltaInMilliSeconds = newDeltaInMilliSeconds;

		bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", newDeltaInMilliSeconds));
		// Saving the delta lets the next launch start with it before any fetch completes.
		bfgSettings.set("time_manager_delta", mDeltaInMilliSeconds);
		mDidUpdateThisSession = true;

		// Listeners receive both the raw delta and the forgiving delta in the notification's user
		// info.
		Hashtable<String, Object> userInfo = new Hashtable<>();
		userInfo.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, newDeltaInMilliSeconds);
		userInfo.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());

		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			if (null != notificationCenter)
			{
				NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, userInfo);
				notificationCenter.postNotification(notification, 0);
			}
	}

	private void fetchServerCurrentTime()
	{
		mServerTimeRequestStartDate = getDeviceDate();

		bfgManager manager = bfgManager.sharedInstance();
		if (!manager.checkForInternetConnection(false))
		{
			bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
			// Rather than failing, the fetch waits for a connectivity change;
			// notification_network_status_updated removes this observer and retries.
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", bfgManager.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
			return;
		}

		// The server time is read from the response headers in parseNetworkResponse.
		Response.Listener<String> successListener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String s)
			{
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
			}
		};

		// HEAD fetches only headers. The clock comes from the Date header while Volley parses the
		// response, so the success listener has nothing left to do.
		MockableStringRequest request = new MockableStringRequest(Request.Method.HEAD, TIME_STAMP_SERVER_URL, successListener, errorListener) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String dateTimeAsString = response.headers.get("Date");

				bfgLog.debug(TAG, String.format(Locale.US,"Received time response from CDN with Date=%s", dateTimeAsString));

				if (null == dateTimeAsString)
				{
					bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
				}
				else
				{
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
					Date serverDate = null;
					try
					{
						serverDate = sdf.parse(dateTimeAsString);
					}
					catch(ParseException e)
					{
					}

					if (null == serverDate)
					{
						bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
					}
					else
					{
						long serverDateTimeInEpochMilliseconds = serverDate.getTime();
						// An epoch value of 0 is rejected rather than producing a delta equal to
						// the whole device time.
						if(0 == serverDateTimeInEpochMilliseconds)
						{
							bfgLog.e(TAG, "Time server returned invalid time.");
						}
						else
						{
							// Compensate for half of the request round trip.
							long timeRequestInMs = getDeviceDtmMs() - mServerTimeRequestStartDate.getTime();
							// Example: a request that took 300 ms adds 150 ms, which assumes the
							// server stamped the header halfway through.
							long synConstantInMs = timeRequestInMs / 2;
							setCurrentEpochTime(serverDateTimeInEpochMilliseconds + synConstantInMs);
						}
					}
				}
				// The superclass result is returned on every branch, so Volley finishes the
				// request whether or not the delta changed.
				return super.parseNetworkResponse(response);
			}};

		bfgVolley.getInstance().addToRequestQueue(request);
	}

	public final Date adjustedDate()
	{
		long deviceDtmMs = getDeviceDtmMs();
		// Subtracting the delta moves device time onto server time: with a delta of 600, device
		// 10,000 becomes 9,400.
		long adjustedDtmMs = deviceDtmMs - getForgivingDeltaInMilliseconds();
		return new Date(adjustedDtmMs);
	}

	public static long adjustedNowMs()
	{
		long deviceDtmMs = getDeviceDtmMs();
		// Goes through sharedInstance, so this static call waits for initialize like any other
		// caller.
		long adjustedDtmMs = deviceDtmMs - sharedInstance().getForgivingDeltaInMilliseconds();
		bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc",
				adjustedDtmMs, new Date(adjustedDtmMs)));
		return adjustedDtmMs;
	}

	public final Date adjustedDate(long epochMillis)
	{
		return new Date(epochMillis - getForgivingDeltaInMilliseconds());
	}

	public final String adjustedDateTimeWithFormat(Long epochMs, String inFormat)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(inFormat, Locale.US);
		// The pattern is applied again as a localized pattern, using the US locale chosen above.
		sdf.applyLocalizedPattern(inFormat);
		// Shifts the given epoch time by the forgiving delta before formatting.
		Date date = adjustedDate(epochMs);

		return sdf.format(date);
	}

	public synchronized long getFirstLaunchDateTime()
	{
		// Because the method is synchronized, two concurrent first calls cannot each store a
		// different first-launch time.
		if(mFirstLaunchDtmMs == Long.MIN_VALUE) {
			Hashtable<String, Object> history = (Hashtable<String, Object>) bfgSettings.get(HISTORY_KEY);
			bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", history != null));
			if (null == history) {
				history = new Hashtable<>();
				// With no stored history, the first launch is taken as now in adjusted time and
				// saved, so later calls read it back.
				mFirstLaunchDtmMs = adjustedNowMs();
				// Log when the adjusted value lies more than a day in the past.
				if (mFirstLaunchDtmMs < (getDeviceDtmMs() - MS_PER_DAY)) {
					bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc",
							mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
				}
				history.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
				bfgSettings.set(HISTORY_KEY, history);
			} else {
				// Cast to Long because the branch above stores a long under this key.
				mFirstLaunchDtmMs = (Long) history.get(HISTORY_EPOCH_KEY);
			}
			bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc",
					mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
		}
		return mFirstLaunchDtmMs;
	}

	public int getDaysSinceFirstLaunch(long adjustedNowMs)
	{
		long firstLaunchDtmMs = getFirstLaunchDateTime();
		long diffInMs = (adjustedNowMs - firstLaunchDtmMs);
		// Integer division truncates toward zero: 129,600,000 ms (1.5 days) gives 1, and a time
		// half a day before first launch gives 0.
		return (int)(diffInMs / MS_PER_DAY);
	}

	//******************************  Support Methods ******************************
	private static Date getDeviceDate()
	{
	    return new Date();
	}

	private static long getDeviceDtmMs()
	{
		Date date = getDeviceDate();
		return date.getTime();
	}

	//******************************  BFG Observer Methods ******************************
	public void notification_app_paused(NSNotification inNotification)
	{
		try
		{
			// Drops any pending connectivity observer; any exception from the removal is ignored
			// so pausing still resets the flag.
			NSNotificationCenter.defaultCenter().removeObserver(this,
					bfgManager.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
		}
		catch (Exception ignore)
		{
		}
		// Clearing the flag lets startService fetch again; resume fetches in any case.
		mDidUpdateThisSession = false;
	}

	public void notification_app_resumed(NSNotification inNotification)
	{
		fetchServerCurrentTime();
	}


	public void notification_network_status_updated(NSNotification inNotification)
	{
		// The observer is removed before retrying, so a fetch that finds the device still offline
		// can register it again without a duplicate.
		NSNotificationCenter.defaultCenter().removeObserver(this,
				bfgManager.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
		fetchServerCurrentTime();
	}

}
