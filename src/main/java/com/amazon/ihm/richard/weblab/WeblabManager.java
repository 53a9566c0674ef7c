/*
 * Serves weblab treatment names from the Fence service and caches a configured set of
 * session-scoped experiments. Construction loads their stored treatments from SharedPreferences
 * into an in-memory map. Each authenticated foreground event fetches fresh treatments on the
 * executor but writes them only to preferences, so the map sees them only at the next
 * construction. Sign-out removes every "WeblabManager."-prefixed preference and empties the map.
 * Any other experiment goes to Fence synchronously on each lookup.
 */
package com.amazon.ihm.richard.weblab;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetWeblabTreatmentNameInput;
import com.amazon.ihm.fence.GetWeblabTreatmentNameOutput;
import com.amazon.ihm.richard.Events;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class WeblabManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(WeblabManager.class);

	/**
	 * Empty, so the public constructor makes no experiment session-scoped and every getTreatment
	 * call goes to Fence.
	 */
	private static final ImmutableSet<String> SESSION_SCOPED_EXPERIMENTS = ImmutableSet.of(
	/* add experiment names from class Experiments for weblab testing if needed */
	);

	private final SharedPreferences preferences;
	private final FenceClient fenceClient;

	private final Executor executor;

	/**
	 * Keyed by experiment name without the preference prefix; filled only at construction and
	 * emptied on sign-out.
	 */
	private final Map<String, String> sessionScopedExperimentTreatments = new ConcurrentHashMap<>();
	private final ImmutableSet<String> sessionScopedExperiments;

	/**
	 * Allows injecting the executor and the session scoped experiments.
	 */
	WeblabManager(SharedPreferences preferences, FenceClient fenceClient, Executor executor,
			ImmutableSet<String> sessionScopedExperiments, EventBus eventBus) {
		this.preferences = preferences;
		this.fenceClient = fenceClient;
		this.executor = executor;
		this.sessionScopedExperiments = sessionScopedExperiments;
		eventBus.register(this);
		fetchSessionWeblabs();
	}

	public WeblabManager(SharedPreferences preferences, FenceClient fenceClient, EventBus eventBus) {
		this(preferences, fenceClient, AsyncTask.THREAD_POOL_EXECUTOR, SESSION_SCOPED_EXPERIMENTS, eventBus);
	}

	@Subscribe
	public void onAuthenticatedForegroundEvent(Events.AuthenticatedForegroundEvent event) {
		try {
			updateSessionWeblabs();
		} catch (Exception e) {
			LOGGER.error("Could not update weblabs", e);
		}
	}

	@Subscribe
	public void onSignOutEvent(Events.SignOutEvent event) {
		// Clear stored session specific weblabs
		Map<String, ?> preferencesMap = preferences.getAll();
		SharedPreferences.Editor editor = preferences.edit();
		// Removes every prefixed key, including ones for experiments no longer in the
		// session-scoped set.
		for (String key : preferencesMap.keySet()) {
			if (key.startsWith("WeblabManager.")) {
				editor.remove(key);
			}
		}
		editor.apply();
		sessionScopedExperimentTreatments.clear();
	}

	private void fetchSessionWeblabs() {
		for (String experiment : sessionScopedExperiments) {
			String treatment = preferences.getString("WeblabManager." + experiment, null);
			// A missing preference gives null, so the experiment stays out of the map and
			// getTreatment returns null for it until a later construction finds a stored value.
			if (treatment != null) {
				sessionScopedExperimentTreatments.put(experiment, treatment);
			}
		}
	}

	private void updateSessionWeblabs() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (String experiment : sessionScopedExperiments) {
					// The try sits inside the loop so that one failed Fence call skips only that
					// experiment, and the others are still stored.
					try {
						String newTreatmentName = getTreatmentFromFence(experiment);
						preferences.edit().putString("WeblabManager." + experiment, newTreatmentName).apply();
					} catch (Exception e) {
						LOGGER.error("Could not update treatment for " + experiment, e);
					}
				}
			}
		});
	}

	public String getTreatment(String experimentName) {
		if (sessionScopedExperiments.contains(experimentName)) {
			// A session-scoped experiment never reaches Fence here; it returns the cached value or
			// null.
			return sessionScopedExperimentTreatments.get(experimentName);
		}
		return getTreatmentFromFence(experimentName);
	}

	private String getTreatmentFromFence(String experimentName) {
		// Flags the blocking network call to StrictMode, because getTreatment runs it on whatever
		// thread calls it.
		StrictMode.noteSlowCall("Calling Fence on main thread");
		GetWeblabTreatmentNameInput input = new GetWeblabTreatmentNameInput(experimentName);
		GetWeblabTreatmentNameOutput output =
				fenceClient.newGetWeblabTreatmentNameCall().call(input);
		return output.getTreatmentName();
	}
}
