package tv.belsario.model.discovery.scanners.ssdp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.session.Constants;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * <h1>DIAL / SSDP based scanner for finding casting targets</h1>
 * SSDPScanner allows for discovery and verification of DIAL and other SSDP targets<br>
 * Search requests are sent on a fixed interval that depends on the scan mode:
 * <ol>
 * <li> In active mode, search requests are sent every 2s.
 * <li> Otherwise, search requests are sent every 60s.
 * </ol>
 **/
public class SSDPScanner extends Scanner {

	//----------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------

	private static final String LOG_TAG = SSDPScanner.class.getSimpleName();
	/**
	 * Timing dumps use a separate tag so they can be filtered apart from the scanner log.
	 */
	private static final String SSDP_PERF_LOG_TAG = "SSDPPerformance";

	//----------------------------------------------------------------------------------------
	// Members
	//----------------------------------------------------------------------------------------

	// Singleton Instance
	public static SSDPScanner sInstance = null;

	// Time when last packet is sent for any SSDP search request (-1 if not initialized)
	private long mSendTime = -1;

	// SSDP socket used by the scanner
	SSDPSocket mSSDPSocket;
	private volatile boolean mSending = false;
	private volatile boolean mMulticastReceiving = false;
	private volatile boolean mUnicastReceiving = false;
	private volatile int mScanGeneration = 0;
	private boolean mShouldListenOnMulticast = true;

	// Task futures
	private Future<?> mSendTaskFuture;
	private Future<?> mMulticastRecvTaskFuture;
	private Future<?> mUnicastRecvTaskFuture;

	// List of search targets
	private ArrayList<String> mDefaultSearchTargets = new ArrayList<>();
	private ArrayList<String> mSearchTargets = new ArrayList<>();

	// Flag indicating if all search targets are accepted
	private boolean mShouldAcceptAllSearchTargets;

	private static final long SSDP_ACTIVE_MODE_SEND_INTERVAL_MS = 2 * 1000;
	private static final long SSDP_PASSIVE_MODE_SEND_INTERVAL_MS = 60 * 1000;


	// Transaction id used for logging getServiceInfo requests
	private long getServiceXMLTXID = 0;

	
	public static SSDPScanner getInstance(Context context){
		if (null == sInstance){
			sInstance = new SSDPScanner();
		}
		return sInstance;
	}

	/**
	 * Constructor
	 */
	private SSDPScanner() {
		super(ScannerType.SSDP);
	}
	
	@Override
	public void initScanPreConfig() {

		mDefaultSearchTargets = new ArrayList<>();
		mDefaultSearchTargets.add("urn:dial-multiscreen-org:service:dial:1");
		mDefaultSearchTargets.add("roku:ecp");
		mDefaultSearchTargets.add("urn:lge-com:service:webos-second-screen:1");
		mDefaultSearchTargets.add("urn:schemas-sony-com:service:ScalarWebAPI:1");
		mDefaultSearchTargets.add("urn:schemas-upnp-org:device:MediaRenderer:1");
		
		// Until initScanPostConfig runs, mSearchTargets is the same list object as
		// mDefaultSearchTargets.
		mSearchTargets = mDefaultSearchTargets;

		mShouldAcceptAllSearchTargets = false;
	}

	@Override
	public void initScanPostConfig() {

		// Default value
		mShouldAcceptAllSearchTargets = false;
		
		// A fresh list is needed here. Otherwise the addAll below would append the defaults into
		// the list it reads from and duplicate every default target.
		mSearchTargets = new ArrayList<>();

		// The accept-all, WAN and WIFI options are read only in ACTIVE SDK mode. In any other mode
		// only the default targets are searched and accept-all stays false.
		if (ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) {
			
			// Check if default search for all targets is set
			mShouldAcceptAllSearchTargets = ConfigManager.getInstance().
					getFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets");
			if (mShouldAcceptAllSearchTargets) {
				Logger.i(LOG_TAG, "Setting YES to accepting all search targets");
			} else {
				Logger.i(LOG_TAG, "Setting NO to accepting all search targets");
			}
			

			boolean shouldSearchForWAN = ConfigManager.getInstance().
					getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN");
			if (shouldSearchForWAN) {
				Logger.i(LOG_TAG, "Adding WAN device search targets");
				mSearchTargets.add("urn:schemas-upnp-org:device:WANDevice:1");
			} else {
				Logger.i(LOG_TAG, "Skipping WAN device search targets");
			}
			
			boolean shouldSearchForWIFI = ConfigManager.getInstance().
					getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI");
			if (shouldSearchForWIFI) {
				Logger.i(LOG_TAG, "Adding WIFI device search targets");
				mSearchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
			} else {
				Logger.i(LOG_TAG, "Skipping WIFI device search targets");
			}	
		}

		// The defaults come after any WAN/WIFI targets, so they are sent last in each round.
		mSearchTargets.addAll(mDefaultSearchTargets);
	}

	@Override
	public synchronized void startScan() {
		Logger.d(LOG_TAG, "Starting scan");

		// Reset TX ID...
		getServiceXMLTXID = 0;

		if (null == mSSDPSocket) {
			mSSDPSocket = new SSDPSocket();
			try {
				mSSDPSocket.init();
			} catch (Exception e) {
				Logger.w(LOG_TAG, "Failed SSDPSocket init " + e.toString());
				mSSDPSocket = null;
				return;
			}
		}

		// The receiving and sending flags, set here before each task is submitted, stop a second
		// startScan from starting another copy of a task that is still running.
		if (!mMulticastReceiving && mShouldListenOnMulticast) {
			mMulticastReceiving = true;
			MulticastRecvSSDPTask mrTask = new MulticastRecvSSDPTask();
			mMulticastRecvTaskFuture = AsyncManager.runInBackground(mrTask);
		}

		if (!mUnicastReceiving) {
			mUnicastReceiving = true;
			UnicastRecvSSDPTask urTask = new UnicastRecvSSDPTask();
			mUnicastRecvTaskFuture = AsyncManager.runInBackground(urTask);
		}

		if (!mSending) {
			mSending = true;
			SendSSDPTask sTask = new SendSSDPTask();
			mSendTaskFuture = AsyncManager.runInBackground(sTask);
		}
	}

	@Override
	public void startPassiveScan() {
	}

	@Override
	public synchronized void stopScan() {

		Logger.d(LOG_TAG, "Stopping scan");

		// The loop flags are cleared before cancelling so each task's while condition fails even
		// if the interrupt is not seen inside a blocking call.
		mSending = false;
		mMulticastReceiving = false;
		mUnicastReceiving = false;
		mScanGeneration++;

		// Cancel the various tasks that are running
		if (null != mSendTaskFuture) {
			// cancel(true) interrupts the send task's sleep, which ends it through the
			// InterruptedException branch.
			mSendTaskFuture.cancel(true);
		}
		if (null != mMulticastRecvTaskFuture) {
			mMulticastRecvTaskFuture.cancel(true);
		}
		if (null != mUnicastRecvTaskFuture) {
			mUnicastRecvTaskFuture.cancel(true);
		}

		// The socket is closed only after the tasks have been told to stop. Nulling it makes the
		// next startScan create and init a new one.
		if (null != mSSDPSocket) {
			mSSDPSocket.close();
			mSSDPSocket = null;
		}
	}

	/**
	 * Re-fetches the service info of found SSDP services that have been inactive
	 * for longer than the verification threshold.
	 * @param sleepTime current send interval, -1 forces verification of all services
	 */
	private void verify(long sleepTime) {

		// In active mode, services are allowed two send intervals of inactivity
		long activeModeVerificationInterval = Constants.SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL;
		// Example: in active mode the 2000 ms interval maps to a 4000 ms threshold; in passive
		// mode the 60000 ms interval is used unchanged.
		long verificationThreshold = (sleepTime == SSDP_ACTIVE_MODE_SEND_INTERVAL_MS) ?
				activeModeVerificationInterval : sleepTime;

		for (ServiceInstance si : DeviceCache.getInstance().mFoundServices.values()) {
			if (!si.mServiceType.hasSSDPScanner()) {
				continue;
			}

			SSDPServiceInstance ssi = (SSDPServiceInstance) si;

			// A service is skipped only if it was active within the threshold, is not OFF and is
			// not verifying. A sleepTime of -1 never skips, so every SSDP service is re-verified.
			if (ssi.timeSinceLastActivity() < verificationThreshold && sleepTime != -1
					&& !ssi.isOff() && !ssi.isVerifying()) {
				Logger.d(LOG_TAG, "NOT VERIFYING [STILL ACTIVE] : device=" + si.mFriendlyName
						+ " serviceType=" + si.mServiceType.toString());
				continue;
			}

			// A verification still pending after 60 s is treated as stale and may be issued again.
			long timeSinceLastVerificationThreshold = Constants.SSDP_TIME_SINCE_LAST_VERIFICATION_THRESHOLD;
			if (ssi.isVerificationInProgress()
					&& ssi.timeSinceLastVerification() < timeSinceLastVerificationThreshold) {
				Logger.d(LOG_TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + ssi.mFriendlyName
						+ " serviceType=" + ssi.mServiceType.toString());
				continue;
			}

			Logger.d(LOG_TAG, "VERIFYING: [" + ssi.isVerificationInProgress() + ", "
					+ ssi.timeSinceLastVerification() + "] device=" + ssi.mFriendlyName
					+ " serviceType=" + ssi.mServiceType.toString() + " XML=" + ssi.mXMLURL);

			ssi.setVerificationInProgress();
			ssi.updateLastVerificationTime();

			// The request gets a new SSDPServiceInstance built from ssi, not the cached instance.
			// Results reach the cache only through quickCheckAndUpdateService.
			SSDPServiceInstance ssiCopy = new SSDPServiceInstance(ssi);
			getServiceInfo(true, ssiCopy);
		}
	}
	
	//----------------------------------------------------------------------------------------
	// Internal Classes
	//----------------------------------------------------------------------------------------
	
	class SendSSDPTask implements Runnable {
		private final int mGeneration = mScanGeneration;

		public void run() {

			// Round tracks is used only for logging.
			int round = 0;
			// The loop ends when stopScan clears mSending, on interrupt, or on the first
			// IOException from any send. After that no searches go out until the next startScan.

			while (mSending && mGeneration == mScanGeneration) {
				try {
					// Set requested wait time based on scan mode
					long sleepTime = Scanner.isActiveMode() ?
							SSDP_ACTIVE_MODE_SEND_INTERVAL_MS : SSDP_PASSIVE_MODE_SEND_INTERVAL_MS;

					// Round tracks is used only for logging.
					round++;

					// Go over all found devices and send a verification for any that are due
					Logger.d(LOG_TAG, "----------------------------------");
					Logger.d(LOG_TAG, "SSDP Scan Round = " + round + " : "+ "Verification");
					Logger.d(LOG_TAG, "----------------------------------");
					// Verification runs before the M-SEARCH burst, so due services are re-checked
					// on the same cadence as searches.
					verify(sleepTime);					

					// Continue sending M-SEARCH
					Logger.d(LOG_TAG, "----------------------------------");
					Logger.d(LOG_TAG, "SSDP Scan Round = " + round + " : "+ "Scan mode = " + mScanMode);
					Logger.d(LOG_TAG, "----------------------------------");

					// Set the send time
					mSendTime = System.currentTimeMillis();

					// Send a search packet for each search target
					for (String s : mSearchTargets) {
						mSSDPSocket.send(s);
					}

					// Sleep till next round
					Thread.sleep(sleepTime);

				} catch (InterruptedException e) {
					Logger.d(LOG_TAG, "SendSSDPTask sleep failed");
					break;
				} catch (IOException ex) {
					Logger.d(LOG_TAG, "SendSSDPTask IOException");
					break;
				}
			}

			synchronized (SSDPScanner.this) {
				if (mGeneration == mScanGeneration) {
					mSending = false;
				}
			}
		}
	}

	class MulticastRecvSSDPTask implements Runnable
	{
		private final int mGeneration = mScanGeneration;

		public void run() {
			while (mMulticastReceiving && mGeneration == mScanGeneration) {
				final SSDPServiceInstance ssdpService;
				try {
					// A null result means no service was parsed, and the loop keeps listening.
					ssdpService = mSSDPSocket.multicastRecv();
					
					// Check if we received a packet
					if (null != ssdpService) {
						
						// Get the response time
						long gap = System.currentTimeMillis() - mSendTime;
						Logger.v(LOG_TAG, "SSDP multicast response time=" + Long.toString(gap) + 
								" for videoURL=" + ssdpService.mXMLURL);
						
						// Get the service info
						getServiceInfo(false, ssdpService);
					}
				} catch (IOException ex) {
					Logger.d(LOG_TAG, "MulticastRecvSSDPTask IOException");
					break;
				}				
			}
			
			synchronized (SSDPScanner.this) {
				if (mGeneration == mScanGeneration) {
					mMulticastReceiving = false;
				}
			}
		}
	}

	class UnicastRecvSSDPTask implements Runnable
	{
		private final int mGeneration = mScanGeneration;

		public void run() {
			while (mUnicastReceiving && mGeneration == mScanGeneration) {
				final SSDPServiceInstance ssdpService;
				try {
					ssdpService = mSSDPSocket.unicastRecv();
					
					// Check if we received a packet
					if (null != ssdpService) {
						
						// Get the response time
						long gap = System.currentTimeMillis() - mSendTime;
						Logger.v(LOG_TAG, "SSDP unicast response time=" + Long.toString(gap) + 
								" for videoURL=" + ssdpService.mXMLURL);
						
						// Get the service info
						getServiceInfo(false, new SSDPServiceInstance(ssdpService));
					}
				} catch (IOException ex) {
					Logger.d(LOG_TAG, "UnicastRecvSSDPTask IOException");
					break;
				}				
			}
			
			synchronized (SSDPScanner.this) {
				if (mGeneration == mScanGeneration) {
					mUnicastReceiving = false;
				}
			}
		}
	}

	/**
	 * Get service info for specific URI
	 * @param skipMulticastFilter if true , then multicast response filter is skipped
	 * @param ssdpService SSDPServiceInstance
	 * @see SSDPController#cmdGetServiceInfo
	 */
	public void getServiceInfo(boolean skipMulticastFilter, final SSDPServiceInstance ssdpService) {
		
		// Used only to correlate log lines; startScan resets it to 0.
		final long TXID = getServiceXMLTXID++;
		
		Logger.d(LOG_TAG, "[" + TXID + "] In GET SERVICE INFO: service= " + ssdpService);

		// With the filter on, a multicast/M-SEARCH response that matches a cached ON service
		// refreshes its activity time without fetching the XML.
		if (!skipMulticastFilter) {
			
			SSDPServiceInstance existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);
			String shortUSN = ssdpService.getShortUSN();
	
			// The short USN is a fallback key, used only when the unique ID misses and the USN is
			// not "NONE".
			if (null == existingService && (!shortUSN.equalsIgnoreCase("NONE"))) {
				existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(shortUSN);				
			}
	
	
			if (null != existingService) {
				// A matching response for a service that is not ON still falls through to the XML
				// fetch to learn its current state.
				if (ssdpService.isSameBasedOnMulticastResponse(existingService)) {
					if (existingService.isOn()) {
						
						// FAST VERIFY ON:
						// If this new service is in ON state, then nothing more to do -
						// since the existing service in memory has all the fields updated
						// and is already in ON state
						existingService.updateLastActiveTime();
	
						Logger.d(LOG_TAG, "[" + TXID + "] VERIFIED ON->ON WITH MULTICAST: " + 
								"device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
						return;
					
					} else {
						
						// FAST VERIFY OFF
						
						// If this new service is in OFF state, then we have verified it
						// via the M-SEARCH response.  Since it is not ON, we *do* need
						// to fall through and Issue Get Service info to figure out what
						// has changed - ie, why isn't it ON?
						
						// NO-OP
						
					}
				} else {
					
					// The multicast response did not match what we had, so
					// getServiceInfo has to verify if the service is actually ON
					// or not
					Logger.v(LOG_TAG, "[" + TXID + "] Multicast mismatch! " + 
							ssdpService.toShortInlineString() + " , " +
							existingService.toShortInlineString());
				}
			} else {
	
				// this is a New device! this needs to be processed by getServiceInfo 
				Logger.v(LOG_TAG, "[" + TXID + "] Existing service is null: " + 
						ssdpService.toShortInlineString());
			}
		}
		
		// "NONE" means no description URL is known. Such a service can be neither verified nor
		// discovered, so no request is made.
		if (ssdpService.mXMLURL.equalsIgnoreCase("NONE")) {
			Logger.v(SSDP_PERF_LOG_TAG, "[" + TXID + "] Service URL is NONE "
					+ ssdpService.toShortString());
			return;
		}

		final long requestTime = System.currentTimeMillis();

		Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");
		Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + requestTime);
		Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
		Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");

		SSDPController controller = new SSDPController();
		controller.cmdGetServiceInfo(ssdpService.mXMLURL, ssdpService,
				new ICommandCallback<SSDPServiceInstance>() {
					
					@Override
					public void onSuccess(SSDPServiceInstance newService) {

						// A successful description fetch is what marks a service ON.
						newService.setOn();
						
						long responseTime = System.currentTimeMillis();

						Logger.v(SSDP_PERF_LOG_TAG, "---------- SUCCESS Instance dump----------");
						Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
						Logger.v(SSDP_PERF_LOG_TAG, newService.toShortString());
						Logger.v(SSDP_PERF_LOG_TAG, "----------SUCCESS Instance dump----------");

						long gap = responseTime - requestTime;

						// Update the cached service with the info fetched from the XML
						if (DeviceCache.getInstance().quickCheckAndUpdateService(newService)) {
							Logger.d(LOG_TAG, "[" + TXID + "]VERIFIED ON->ON WITH XML in t="
									+ gap + " device=" + newService.mFriendlyName
									+ " serviceType=" + newService.mServiceType);
						} else {
							Logger.d(LOG_TAG, "[" + TXID + "]DISCOVERED ON WITH XML in t="
									+ gap + " device=" + newService.mFriendlyName
									+ " serviceType=" + newService.mServiceType);
							
							// DISCOVERY of a new ON service results in a callback for 
							// new service added
							ServiceDiscoveryQueue.updateService(newService);
						}

					}

					@Override
					public void onFailure(BelsarioError error) {

						String msg = "";
						if (null != error) {
							msg = error.getMessage();
						}

						Logger.d(LOG_TAG, String.format("[%d] cmdGetServiceInfo failed for URL=%s error=%s", TXID, ssdpService.mXMLURL, msg));

						// Only services already cached by unique ID are marked OFF on failure. A
						// failed fetch for an unknown service is logged and otherwise dropped.
						ServiceInstance si = DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);

						if (null != si) {

							// A known service whose XML could not be fetched is marked OFF
							ssdpService.setOff();
							
							long responseTime = System.currentTimeMillis();
							
							Logger.v(SSDP_PERF_LOG_TAG, "---------- FAILURE Instance dump----------");
							Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
							Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
							Logger.v(SSDP_PERF_LOG_TAG, "----------FAILURE Instance dump----------");

							long gap = responseTime - requestTime;


							// As on success, true means the cached entry absorbed the OFF state.
							// False means the change is queued for listeners.
							if (DeviceCache.getInstance().quickCheckAndUpdateService(ssdpService)) {
								Logger.d(LOG_TAG, "[" + TXID + "]VERIFIED OFF->OFF WITH NOXML in t="
										+ gap + " device=" + si.mFriendlyName
										+ " serviceType=" + si.mServiceType);
							} else {
								Logger.d(LOG_TAG, "[" + TXID + "]DISCOVERED OFF WITH NOXML in t="
										+ gap + " device=" + si.mFriendlyName
										+ " serviceType=" + si.mServiceType);

								Logger.v(LOG_TAG,"old service =" + si.toShortString());
								Logger.v(LOG_TAG,"new service =" + ssdpService.toShortString());								
								ServiceDiscoveryQueue.updateService(ssdpService);
							}

						} else {
							Logger.w(LOG_TAG, "[" + TXID + "]FAILED to get XML for new service");
						}
					}
				});
	}	

}
