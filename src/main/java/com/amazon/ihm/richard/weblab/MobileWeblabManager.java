package com.amazon.ihm.richard.weblab;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;
import com.google.common.base.Strings;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Weblab Manager that returns the weblab treatments
 *
 */
public class MobileWeblabManager {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MobileWeblabManager.class);
	private static final Pattern APP_VERSION_PATTERN = Pattern
			.compile("(\\d+\\.){2}\\d+"); /* pattern to match major.minor.patch */
	/**
	 * Volatile because the executor thread assigns it while event and caller threads read it.
	 * Non-null means initialized.
	 */
	private volatile IMobileWeblabClient weblabClient;
	/**
	 * Use AtomicBoolean to guarantee thread safe, and there is no lock cost
	 * since {@link AtomicBoolean#compareAndSet(boolean, boolean)} is a single
	 * get-and-set
	 */
	private volatile AtomicBoolean isInitializing = new AtomicBoolean(false);

	private final Context context;
	private final AuthenticationManager authenticationManager;
	private final Executor executor;
	private final RichardMobileWeblabClientFactory clientFactory;

	/**
	 * Construct the MobileWeblabManager. All weblab related work is run on
	 * the given executor.
	 *
	 * @param threadName
	 *            not used
	 */
	public MobileWeblabManager(Context context,
			AuthenticationManager authenticationManager, EventBus eventBus,
			RichardMobileWeblabClientFactory clientFactory, Executor executor,
			String threadName) {
		this.context = context;
		this.authenticationManager = authenticationManager;
		this.executor = executor;
		this.clientFactory = clientFactory;
		// Registered in the constructor, so sign-in and foreground events reach this instance as
		// soon as it exists.
		eventBus.register(this);
	}

	public MobileWeblabManager(Context context,
			AuthenticationManager authenticationManager, EventBus eventBus,
			RichardMobileWeblabClientFactory clientFactory) {
		// Client work runs on the shared AsyncTask pool.
		this(context, authenticationManager, eventBus, clientFactory,
		AsyncTask.THREAD_POOL_EXECUTOR,
		"IhmRichardMobileWeblabManger");
	}

	private void createClient(final String clientId) {
		/*
		 * Only initialize client when it's needed, so after initialized, the
		 * values in AuthenticationManager will not be used
		 */
		if (!isInitialized()) {
			// always create MobileWeblabClient in the background thread
			if (isInitializing.compareAndSet(false, true)) {
				// Only the caller that flips isInitializing from false to true queues this, so at
				// most one creation is pending at a time.
				Runnable createClientRunnable = new Runnable() {
					@Override
					public void run() {
						long timeTick = System.currentTimeMillis();
						String sessionId = authenticationManager.getSessionId();
						String directedId = authenticationManager.getAccount();
						if (Strings.isNullOrEmpty(sessionId)
								|| Strings.isNullOrEmpty(directedId)) {
							// Clearing the flag lets the next sign-in or foreground event retry
							// creation once both ids are available.
							LOGGER.debug("SessionId or DirectedId not available in AuthenticationManager yet");
							// modifying the isInitializing in the executor
							// thread is fine
							isInitializing.set(false);
							return;
						}
						// A null from getAppVersion is passed through here unchanged.
						MobileWeblabClientAttributes attribute = new MobileWeblabClientAttributes(
								clientId, "IhmRichard", getAppVersion(),
								MobileWeblabOS.ANDROID,
								Integer.toString(Build.VERSION.SDK_INT));
						/*
						 * Register all weblabs with C as their default treatment
						 */
						Weblab[] allWeblabs = Weblab.values();
						// Every Weblab constant is registered with C as its default, so a new
						// constant needs no extra registration.
						for (Weblab weblab : allWeblabs) {
							attribute.addWeblab(weblab.getName(),
									WeblabTreatment.C.name());
						}
						// getDir creates the private directory if it is absent. Its path becomes
						// the client's root.
						final File rootDir = context.getDir("weblab",
								Context.MODE_PRIVATE);
						MobileWeblabRuntimeConfiguration configuration = new MobileWeblabRuntimeConfiguration(
								rootDir.getAbsolutePath());
						configuration
								.setEndpoint(getWeblabServiceEndpoint());
						configuration.setUpdateAtInitEnabled(true);
						try {
							// The 0 is recorded before the attempt, so a failed attempt records
							// both 0 and 1.
							MetricsHelper.recordCounter(context,
									"MobileWeblab",
									"MobileWeblabCreatClientError", 0.0);
							// Assigning the field is what makes isInitialized() true for other
							// threads. The marketplace id must match the one set in
							// refreshWeblabClient.
							weblabClient = clientFactory.getMobileWeblabClient(attribute,
									configuration,
									sessionId,
									"A260JPYZJUXIHF", directedId,
									context);
							// Elapsed time counts from the start of this runnable, including
							// reading ids and building the configuration.
							MetricsHelper.recordTimer(context,
									"MobileWeblabInitialization", "Time", System.currentTimeMillis()
											- timeTick);
						} catch (IllegalArgumentException ex) {
							MetricsHelper.recordCounter(context,
									"MobileWeblab",
									"MobileWeblabCreatClientError", 1.0);
							AndroidUtils.dCheck(LOGGER,
									"Failed to create MobileWeblabClient");
						}
						// Reached after success or an IllegalArgumentException. Once weblabClient
						// is set, later calls skip creation whatever this flag holds.
						isInitializing.set(false);
					}
				};
				executor.execute(createClientRunnable);
			}
		}
	}

	/**
	 * Extracts the x.y.z part of the app version name.
	 *
	 * @return the x.y.z version, or null if the version name has none
	 */
	private String getAppVersion() {
		String appVersion = AndroidUtils.getAppVersionName(context);
		Matcher matcher = APP_VERSION_PATTERN.matcher(appVersion);
		if (matcher.find()) {
			MetricsHelper.recordCounter(context,
					"MobileWeblab",
					"MobileWeblabInvalidAppVersion", 0.0);
			return matcher.group(0);
		}
		MetricsHelper.recordCounter(context,
				"MobileWeblab",
				"MobileWeblabInvalidAppVersion", 1.0);
		AndroidUtils.dCheck(LOGGER,
				"Failed to get App Version in 'x.y.z' pattern, appVersionName="
						+ appVersion);
		return null;
	}

	/**
	 * Decide which Weblab service the client should access, Gamma or PROD.
	 *
	 * @return the Weblab service, Gamma or Prod
	 */
	private MobileWeblabServiceEndpoint getWeblabServiceEndpoint() {
		// buildType is fixed to "prod", so PROD is always returned.
		final String buildType = "prod";
		if ("prod".equals(buildType)
				|| "canary".equals(buildType)) {
			return MobileWeblabServiceEndpoint.PROD;
		} else {
			return MobileWeblabServiceEndpoint.GAMMA;
		}
	}

	/**
	 * @return true if client is initialized already (from Sign In), otherwise
	 *         false
	 */
	private boolean isInitialized() {
		return weblabClient != null;
	}

	/**
	 * Creates the weblab client if needed, otherwise updates its session,
	 * directed id and marketplace on the executor and triggers an update.
	 */
	private void refreshWeblabClient() {
		// Before the client exists this only schedules creation. Treatments fall back to defaults
		// until that finishes.
		if (!isInitialized()) {
			/**
			 * createClient includes the logic of checking isInitialized and
			 * isInitializing
			 */
			createClient(/*clientId=*/"IhmRichardMobileWeblabManger");
		} else {
			Runnable updateRunnable = new Runnable() {
				@Override
				public void run() {
					String sessionId = authenticationManager.getSessionId();
					// A missing or empty id leaves the client's previous value in place rather
					// than clearing it.
					if (!Strings.isNullOrEmpty(sessionId)) {
						weblabClient.setSessionId(sessionId);
					}
					String directedId = authenticationManager.getAccount();
					if (!Strings.isNullOrEmpty(directedId)) {
						weblabClient.setDirectedId(directedId);
					}
					weblabClient
							.setMarketplaceId("A260JPYZJUXIHF");
					// Runs after the ids and marketplace are set, so the update uses the current
					// session and account.
					weblabClient.updateAsync();
				}
			};
			executor.execute(updateRunnable);
		}
	}

	/**
	 * Clears the directed id of the weblab client without re-creating it.
	 */
	private void clearWeblabClient() {
		if (isInitialized()) {
			// Only the directed id is cleared. The client, session id and marketplace stay, so a
			// later sign-in takes the update path.
			weblabClient.setDirectedId(null);
		}
	}

	/**
	 * Returns the treatment of the weblab, optionally recording a trigger, or
	 * the default treatment if it cannot be determined.
	 */
	private WeblabTreatment getWeblabTreatment(Weblab experimentName,
			boolean recordTrigger, WeblabTreatment defaultTreatment) {
		// Falls back to defaultTreatment when the client is not ready, the weblab is unknown, or
		// trigger recording is rejected. Treatment strings must equal a WeblabTreatment name
		// exactly, since valueOf throws IllegalArgumentException otherwise.
		boolean isInitialized = isInitialized();
		if (isInitialized) {
			IMobileWeblab mobileWeblab = getMobileWeblab(experimentName);
			if (mobileWeblab != null) {
				if (!recordTrigger) {
					return WeblabTreatment.valueOf(mobileWeblab
							.getTreatmentAssignment());
				} else {
					try {
						MetricsHelper.recordCounter(context,
								"MobileWeblab",
								"MobileWeblabGetTreatmentAndTriggerError", 0.0);
						return WeblabTreatment.valueOf(mobileWeblab
								.getTreatmentAndRecordTrigger().getTreatment());
					} catch (RejectedExecutionException ex) {
						MetricsHelper.recordCounter(context,
								"MobileWeblab",
								"MobileWeblabGetTreatmentAndTriggerError", 1.0);
						LOGGER.error("Failed to get treatment and record trigger", ex);
					}
				}
			}
		}
		LOGGER.debug("Cannot get treatment from Weblab, returning default treatment");
		return defaultTreatment;
	}

	/*
	 * Returns null if the client is not initialized or the weblab cannot be
	 * found.
	 */
	private IMobileWeblab getMobileWeblab(Weblab experimentName) {
		IMobileWeblab mobileWeblab = null;
		if (isInitialized()) {
			try {
				// An unknown name or a client in a bad state is logged and yields null.
				mobileWeblab = weblabClient.getWeblab(experimentName.getName());
			} catch (IllegalArgumentException | IllegalStateException ex) {
				LOGGER.error("Failed to get Mobile Weblab with name: "
						+ experimentName.getName(), ex);
			}
			// Counts 1 for each lookup that finds nothing and 0 otherwise. Nothing is recorded
			// before initialization.
			MetricsHelper.recordCounter(context,
					"MobileWeblab",
					"MobileWeblabInvalidWeblab", mobileWeblab == null ? 1.0 : 0.0);
		}
		return mobileWeblab;
	}

	public WeblabTreatment getWeblabTreatment(Weblab experimentName) {
		return getWeblabTreatment(experimentName, false,
				/* default treatment is always C */WeblabTreatment.C);
	}

	public WeblabTreatment getWeblabTreatment(Weblab experimentName,
			WeblabTreatment defaultTreatment) {
		return getWeblabTreatment(experimentName, false, defaultTreatment);
	}

	public WeblabTreatment getWeblabTreatmentAndRecordTrigger(
			Weblab experimentName) {
		return getWeblabTreatment(experimentName, true,
				/* default treatment is always C */WeblabTreatment.C);
	}

	public WeblabTreatment getWeblabTreatmentAndRecordTrigger(
			Weblab experimentName, WeblabTreatment defaultTreatment) {
		return getWeblabTreatment(experimentName, true, defaultTreatment);
	}

	/**
	 * Records this event as a trigger for the weblab
	 */
	public void recordTrigger(Weblab experimentName) {
		// Does nothing when the client is not ready or the weblab is unknown.
		IMobileWeblab mobileWeblab = getMobileWeblab(experimentName);
		if (mobileWeblab != null) {
			try {
				mobileWeblab.recordTrigger();
				MetricsHelper.recordCounter(context,
						"MobileWeblab",
						"MobileWeblabRecordTriggerError", 0.0);
			} catch (RejectedExecutionException ex) {
				MetricsHelper.recordCounter(context,
						"MobileWeblab",
						"MobileWeblabRecordTriggerError", 1.0);
				LOGGER.error("Failed to record trigger for weblab: "
						+ experimentName.getName(), ex);
			}
		}
	}

	/**
	 * Locks a weblab to a treatment so that future experiment changes on the
	 * server will not impact the treatment assignment. Also for testing
	 * purposes.
	 */
	public void setOverride(Weblab weblab, WeblabTreatment weblabTreatment) {
		if (isInitialized()) {
			// Before initialization the lock is dropped, not queued. The same holds for unlocking.
			weblabClient.lockWeblab(weblab.getName(), weblabTreatment.name());
		}
	}

	/**
	 * Removes the lock for the specified weblab so that future experiment
	 * changes on the server will now impact the treatment assignment. Also for
	 * testing purposes.
	 */
	public void removeOverride(Weblab weblab) {
		if (isInitialized()) {
			weblabClient.unlockWeblab(weblab.getName());
		}
	}

	/**
	 * @return true if the specified weblab is locked to a treatment, otherwise
	 *         false.
	 */
	public boolean isOverriddenLocally(Weblab weblab) {
		boolean weblabLocked = false;
		if (isInitialized()) {
			// Reports false before initialization.
			weblabLocked = weblabClient.isWeblabLocked(weblab.getName());
		}
		return weblabLocked;
	}

	/**
	 * Event subscribers that are responsible for update and creation of Weblab
	 * client.
	 */
	@Subscribe
	public void onAuthenticatedForegroundEvent(
			Events.AuthenticatedForegroundEvent event) {
		LOGGER.debug("Received AuthenticatedForegroundEvent, refresh Weblab client");
		refreshWeblabClient();
	}

	@Subscribe
	public void onSignInEvent(Events.SignInEvent event) {
		LOGGER.debug("Received SignInEvent, refresh Weblab client");
		refreshWeblabClient();
	}

	/**
	 * Clears the directed id of the weblab client.
	 */
	@Subscribe
	public void onSignOutEvent(Events.SignOutEvent event) {
		LOGGER.debug("Received SignOutEvent, clear Weblab client");
		clearWeblabClient();
	}

}
