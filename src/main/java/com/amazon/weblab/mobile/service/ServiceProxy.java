package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.Interval;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * ServiceProxy implementation of {@link IServiceProxy}.
 *
 */
class ServiceProxy implements IServiceProxy {
	private ITriggerRequestListener mListener;
	private IMobileWeblabClientAttributes mAttributes;
	private Interval mDefaultTtl;
	private MobileWeblabServiceEndpoint mEndpointType;
	private RequestFilterCache mRequestFilterCache;
	private BasePathProvider mBasePathProvider;
	private ServiceClient mClient;

	/**
	 * Constructs ServiceProxy.
	 *
	 * @param attr
	 *            Client {@link IMobileWeblabClientAttributes}
	 * @param runtimeConf
	 *            {@link IMobileWeblabRuntimeConfiguration}
	 * @param listener
	 *            Listener for {@link ITriggerRequestListener}
	 */
	ServiceProxy(final IMobileWeblabClientAttributes attr, final IMobileWeblabRuntimeConfiguration runtimeConf,
			final ITriggerRequestListener listener) {
		// Every dependency is checked once here so later methods can dereference these fields and
		// the weblab map without their own null checks.
		if (listener == null) {
			throw new IllegalArgumentException("listener can't be null.");
		}

		if (attr == null) {
			throw new IllegalArgumentException("attr can't be null.");
		}

		if (attr.getWeblabs() == null) {
			throw new IllegalArgumentException("weblab map in attr can't be null.");
		}

		if (runtimeConf == null) {
			throw new IllegalArgumentException("runtimeConf can't be null.");
		}

		if (runtimeConf.getTtl() == null) {
			throw new IllegalArgumentException("ttl in runtimeConf can't be null.");
		}

		if (runtimeConf.getEndpoint() == null) {
			throw new IllegalArgumentException("endpoint in runtimeConf can't be null.");
		}

		mListener = listener;
		mAttributes = attr;
		mDefaultTtl = runtimeConf.getTtl();
		mEndpointType = runtimeConf.getEndpoint();
		// The trigger dedup cache belongs to this proxy instance, so triggers sent through another
		// instance are not filtered by it.
		mRequestFilterCache = new RequestFilterCache(mAttributes.getIdentifier());
		mBasePathProvider = new BasePathProvider();
		mClient = new ServiceClient(runtimeConf.getNetworkRetries(), mAttributes.getIdentifier());
	}

	/**
	 * Creates a TreatmentAssignment object given the parameters.
	 *
	 * @param weblabName
	 *            Weblab name.
	 * @param treatment
	 *            Treatment.
	 * @param version
	 *            Treatment version.
	 * @param dateModified
	 *            Last modified date.
	 * @param dateExpiration
	 *            Expiration date.
	 * @param mayTrigger
	 * 			  indicates if this assignment is allowed to trigger.
	 * @return new TreatmentAssignment object.
	 */
	private static TreatmentAssignment createTreatmentAssignment(final String weblabName, final String treatment,
			final String version, final Date dateModified, final Date dateExpiration, final boolean mayTrigger) {
		return new TreatmentAssignment(weblabName, treatment, version, dateModified, dateExpiration, mayTrigger, 0L);
	}

	/**
	 * Constructs Weblabs treatment map.
	 *
	 * This is a helper method which constructs a list of TreatmentAssignment given the assignments and
	 * {@link Interval} information.
	 *
	 * @param requestedWeblabs
	 *            The set of weblabs requested by the client to get treatment assignments.
	 * @param weblabs
	 *            Assignments {@link ServiceAssignment}
	 * @param ttl
	 *            Ttl information
	 *
	 * @return MobileWeblabGetTreatmentAssignmentResponse object.
	 * @throws MobileWeblabException
	 * 			  If the treatment map could not be constructed.
	 */
	private MobileWeblabGetTreatmentAssignmentResponse constructTreatmentMap(Collection<String> requestedWeblabs, Map<String, ServiceAssignment> weblabs, Interval ttl) throws MobileWeblabException {
		// A response without a TTL falls back to the runtime configuration's TTL.
		Interval effectiveTtl = ttl;

		/*effectiveTtl gets set to mDefaultTtl when the ttl is not set (ttl is null) */
		if (effectiveTtl == null) {
			effectiveTtl = mDefaultTtl;
		}

		/* construct dateModified and dateExpiration */
		final Date dateModified = Calendar.getInstance().getTime();
		// For example, with a 30 minute TTL and dateModified at 1,000,000 ms, the expiration is
		// 1,000,000 + 1,800,000 = 2,800,000 ms. Every assignment in one response shares these two
		// dates, so they all expire together.
		final Date dateExpiration = new Date(dateModified.getTime() + effectiveTtl.convertTo(TimeUnit.MILLISECONDS));

		/*create the treatment map */
		Map<String, TreatmentAssignment> treatmentMap = new HashMap<>(weblabs.size());
		Map<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> deactivatedWeblabs = new HashMap<>();
		// Iteration follows the requested names, not the response. Weblabs the service returned
		// but nobody asked for are dropped, and requested weblabs absent from the response appear
		// in neither map.
		for (String weblabName : requestedWeblabs) {
			if (!weblabs.containsKey(weblabName)) {
				continue; // Be agnostic to extra/missing treatments
			}
			/* Use treatment and version when it is provided, use backup values otherwise */
			final ServiceAssignment assignment = weblabs.get(weblabName);
			String version = assignment.getVersion();
			String treatment = assignment.getTreatment();
			// A null treatment gets the Default version and a treatment with a null version gets
			// the Locked version. When both are present the service values are kept.
			if (treatment == null || version == null) {
				if (treatment == null) {
					version = "com.amazon.weblab.mobile.version.Default";
				} else {
					version = "com.amazon.weblab.mobile.version.Locked";
				}
			}
			// With the DWR cache fix off, a missing treatment is replaced by the client's
			// configured value and stored as a normal assignment. With the fix on, a null
			// treatment always goes to the deactivated map.
			if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled() && treatment == null) {
				treatment = mAttributes.getWeblabs().get(weblabName);
			}
			// The builder keeps the same dates, and the treatment is filled in later by whoever
			// calls build.
			if (treatment == null) {
				// Record deactivated treatments separately, in case client still wants them.
				deactivatedWeblabs.put(weblabName, new DeactivatedTreatmentAssignmentBuilder(weblabName, dateModified, dateExpiration));
				continue;
			}
			treatmentMap.put(weblabName, createTreatmentAssignment(weblabName, treatment, version, dateModified, dateExpiration, assignment.getMayTrigger()));
		}
		return new MobileWeblabGetTreatmentAssignmentResponse(treatmentMap, deactivatedWeblabs);
	}

	/**
	 * Implementation of IServiceProxy.
	 */
	@Override
	public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
			final Collection<String> weblabs) throws MobileWeblabException {
		// An empty request returns before sessionInfo is checked and without a network call, so a
		// null sessionInfo does not throw in this case.
		if (weblabs.isEmpty()) {
			return new MobileWeblabGetTreatmentAssignmentResponse(Collections.<String, TreatmentAssignment>emptyMap(),
					Collections.<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder>emptyMap());
		}

		if (sessionInfo == null) {
			throw new IllegalArgumentException("sessionInfo can't be null.");
		}

		String basePath = mBasePathProvider.getBasePath(sessionInfo.getMarketplaceId(), mEndpointType);

		AssignmentsServiceRequest request = new AssignmentsServiceRequest(mAttributes, sessionInfo, customerInfo, weblabs);
		try {
			double startTime = System.currentTimeMillis();
			ServiceResponse response = mClient.invoke(basePath, request);
			double endTime = System.currentTimeMillis();
			double timeTaken = endTime - startTime;

			Map<String, ServiceAssignment> weblabAssignments = response.getAssignments();
			// An empty assignment map counts as a failure and throws, so callers never receive an
			// empty successful response. Only IOException is wrapped below, and this exception
			// passes through as is.
			if (weblabAssignments == null || weblabAssignments.isEmpty()) {
				MobileWeblabMetricTask.logErrorMetric("ServiceProxyGetTreatmentAssignmentsNullOrEmptyFailure", "Service doesn't return assignments.", mAttributes.getIdentifier());
				throw new MobileWeblabException("Service doesn't return assignments.");
			}
			MobileWeblabMetricTask.logMetric("ServiceProxyGetTreatmentAssignmentsSuccess", mAttributes.getIdentifier());
			// The extra high-priority success metric is logged only while this test flag is on.
			if (PlatformWeblabsGlobalState.isMlsVsDcmTestEnabled())
			{
				MobileWeblabMetricTask.logHighPriorityMetric("ServiceProxyGetTreatmentAssignmentsSuccessDcm", mAttributes.getIdentifier(),1);
			}
			MobileWeblabMetricTask.logTimerMetric("ServiceProxyGetTreatmentAssignmentsInvokeTime", timeTaken, mAttributes.getIdentifier());
			return constructTreatmentMap(weblabs, weblabAssignments, response.getTtl());
		} catch (IOException e) {
			MobileWeblabMetricTask.logErrorMetric("ServiceProxyGetTreatmentAssignmentsFailure", e.getMessage(), mAttributes.getIdentifier());
			throw new MobileWeblabException(e);
		}
	}

	/**
	 * Implementation of IServiceProxy.
	 */
	@Override
	public MobileWeblabTriggerResult recordTrigger(final TreatmentAssignment treatmentAssignment,
			final SessionInfo sessionInfo, final CustomerInfo customerInfo) throws MobileWeblabException {
		if (treatmentAssignment == null) {
			throw new IllegalArgumentException("treatment can't be null.");
		}

		if (sessionInfo == null) {
			throw new IllegalArgumentException("sessionInfo can't be null.");
		}

		// A cache hit reports SUCCESSFUL without a network call and also skips the global triggers
		// below.
		if (mRequestFilterCache.isCacheHit(sessionInfo, customerInfo, treatmentAssignment)) {
			MobileWeblabMetricTask.logMetric("ServiceProxyRecordTriggerDiscardTrigger", mAttributes.getIdentifier());
			return MobileWeblabTriggerResult.SUCCESSFUL;
		}

		MobileWeblabTriggerResult triggerResult = recordTriggerImpl(treatmentAssignment, sessionInfo, customerInfo);

		// Only successful triggers are cached, so after a mismatch or an exception the same
		// trigger is sent again next time.
		if (triggerResult == MobileWeblabTriggerResult.SUCCESSFUL) {
			mRequestFilterCache.addTriggerRequest(sessionInfo, customerInfo, treatmentAssignment);
		}

		// Record globally specified triggers
		List<TreatmentAssignment> treatmentsToTrigger = PlatformWeblabsGlobalState.getTreatmentsToTrigger();
		// Global triggers go out on every call that passes the dedup cache, and they are not
		// checked against it themselves. Their results are ignored. An exception from one of them
		// propagates after the main trigger was already sent and cached, and the remaining global
		// triggers are skipped.
		if (treatmentsToTrigger != null)
		{
			for(TreatmentAssignment treatmentToTrigger : treatmentsToTrigger)
			{
				recordTriggerImpl(treatmentToTrigger, sessionInfo, customerInfo);
			}
		}

		return triggerResult;
	}

	/**
	 * Builds the treatment map passed to the listener on an allocation mismatch. The key is the weblab name.
	 *
	 * When the DWR cache fix is enabled, deactivated weblabs are added using their default treatments.
	 */
	private Map<String, TreatmentAssignment> constructRecordTriggerMap(MobileWeblabGetTreatmentAssignmentResponse deserializedResponse) {
		// With the fix off, deactivated weblabs are left out of the listener's map.
		if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
			return deserializedResponse.getTreatmentAssignments();
		}
		// Construct full deactivated map in case we need to trigger any deactivated weblabs
		Map<String, TreatmentAssignment> treatmentMap = deserializedResponse.getTreatmentAssignments();

		for (Map.Entry<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> entry : deserializedResponse.getDeactivatedWeblabs().entrySet()) {
			// A weblab with no configured default in the client attributes is built with a null
			// treatment.
			treatmentMap.put(entry.getKey(), entry.getValue().build(mAttributes.getWeblabs().get(entry.getKey())));
		}

		return treatmentMap;
	}

	/**
	 *	Record trigger implementation, assuming basics are already validated (treatment, sessionInfo, deduping, etc).
	 *
	 *	NOTE: this method assumes the inputs are valid and bypasses null pointer checks
	 */
	private MobileWeblabTriggerResult recordTriggerImpl(final TreatmentAssignment treatmentAssignment,
			final SessionInfo sessionInfo, final CustomerInfo customerInfo) throws MobileWeblabException
	{
		// There is no argument checking here, and global triggers reach this method straight from
		// PlatformWeblabsGlobalState.
		String basePath = mBasePathProvider.getBasePath(sessionInfo.getMarketplaceId(), mEndpointType);
		TriggersServiceRequest request = new TriggersServiceRequest(mAttributes, sessionInfo, customerInfo, Collections.singleton(treatmentAssignment));
		double startTime;
		try {
			startTime = System.currentTimeMillis();
			ServiceResponse response = mClient.invoke(basePath, request);
			double endTime = System.currentTimeMillis();
			double timeTaken = endTime - startTime;

			// The service signals a mismatch by returning an assignment for the triggered weblab,
			// and any entry under that name means rejection. When that name is absent, the trigger
			// counts as successful.
			final MobileWeblabTriggerResult triggerResult = response.getAssignments().containsKey(treatmentAssignment.getWeblabName()) ?
					MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH : MobileWeblabTriggerResult.SUCCESSFUL;

			if (triggerResult == MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH) {
				// Only the triggered weblab is requested, so the listener receives at most that
				// one weblab, plus a deactivated entry when the fix is on.
				mListener.notifyMismatchAllocation(sessionInfo, customerInfo,
						constructRecordTriggerMap(constructTreatmentMap(Collections.singleton(treatmentAssignment.getWeblabName()),
														 response.getAssignments(), response.getTtl())));
				MobileWeblabMetricTask.logMetric("ServiceProxyRecordTriggerAllocationMismatch", mAttributes.getIdentifier());
				MobileWeblabMetricTask.logTimerMetric("ServiceProxyRecordTriggerInvokeTime", timeTaken, mAttributes.getIdentifier());
			} else {
				MobileWeblabMetricTask.logMetric("ServiceProxyRecordTriggerSuccess", mAttributes.getIdentifier());
				MobileWeblabMetricTask.logTimerMetric("ServiceProxyRecordTriggerInvokeTime", timeTaken, mAttributes.getIdentifier());
			}
			return triggerResult;
		} catch (IOException e) {
			MobileWeblabMetricTask.logErrorMetric("ServiceProxyRecordTriggerFailure", e.getMessage(), mAttributes.getIdentifier());
			throw new MobileWeblabException(e);
		} catch (UriTooLongException e) {
			MobileWeblabMetricTask.logErrorMetric("ServiceProxyRecordTriggerFailureURITooLong", e.getMessage(), mAttributes.getIdentifier());
			throw new MobileWeblabException(e);
		}
	}

	/**
	 * Defers creation of the TreatmentAssignment for a deactivated weblab until its default treatment is known.
	 */
	private static class DeactivatedTreatmentAssignmentBuilder implements MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder {
		private final Date mDateModified;
		private final Date mDateExpiration;
		private final String mWeblabName;

		public DeactivatedTreatmentAssignmentBuilder(String weblabName, final Date dateModified, final Date dateExpiration) {
			mDateModified = dateModified;
			mDateExpiration = dateExpiration;
			mWeblabName = weblabName;
		}

		/**
		 * Constructs a TreatmentAssignment from stored info, using the given default treatment
		 *
		 * @param weblabDefaultTreatmentFromToDisk default treatment for the weblab
		 */
		@Override
		public TreatmentAssignment build(String weblabDefaultTreatmentFromToDisk) {
			// Deactivated weblabs are always built with the Default version and may never trigger.
			return ServiceProxy.createTreatmentAssignment(mWeblabName, weblabDefaultTreatmentFromToDisk, "com.amazon.weblab.mobile.version.Default", mDateModified, mDateExpiration, false);
		}
	}
}
