/*
 * Collects the metric name strings reported by the Mobile Weblab library as public constants,
 * grouped by the area that emits them: client lookups, repository backup and restore, trigger
 * recording, request filtering, service requests and responses, service client calls and service
 * proxy calls. Three static helpers build names for client-side policies by placing the policy
 * name between a fixed prefix and suffix. The private constructor leaves only the static members
 * usable.
 */
package com.amazon.weblab.mobile;

/**
 * Contains metric names used in the Mobile Weblab Library.
 */
public final class MobileWeblabMetricNames {

	/**
	 * Name for a cache listener refresh that happens after a cache miss.
	 */
	public static final String WEBLAB_CLIENT_BASE_CACHE_LISTENER_REFRESH_ON_CACHE_MISS = "WeblabClientBaseCacheListenerRefreshOnCacheMiss";

	/**
	 * Outcomes of a weblab lookup through the client base: failure, not registered, or success.
	 */
	public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_FAILURE = "WeblabClientBaseGetWeblabFailure";
	public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_NOT_REGISTERED = "WeblabClientBaseGetWeblabNotRegistered";
	/**
	 * Unlike the two names above it, this value ends with an underscore.
	 */
	public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_SUCCESS = "WeblabClientBaseGetWeblabSuccess_";

	/**
	 * Three names for a default value filled in by the client: one general, one static and one
	 * dynamic.
	 */
	public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET = "WeblabClientBaseGetWeblabDefaultFilledByClient";
	public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_STATIC = "WeblabClientBaseGetWeblabDefaultFilledByClientStatic";
	public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_DYNAMIC = "WeblabClientBaseGetWeblabDefaultFilledByClientDynamic";
	public static final String WEBLAB_REGISTRATION_INVALID_WEBLAB = "WeblabRegistrationInvalidFormat";
	public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_LOCKED_WEBLAB = "WeblabClientBaseGetWeblabLockedWeblab";

	/**
	 * This value also ends with an underscore.
	 */
	public static final String WEBLAB_ADD_DYNAMIC_WEBLAB = "DynamicWeblabAdded_";

	/**
	 * Repository backup write results: success, IO error, parse error and elapsed time.
	 */
	public static final String REPOSITORY_SAVE_WRITE_BACKUP_SUCCESS = "RepositorySaveWriteBackupSuccess";
	public static final String REPOSITORY_SAVE_WRITE_BACKUP_IO_ERROR = "RepositorySaveWriteBackupIOError";
	public static final String REPOSITORY_SAVE_WRITE_BACKUP_PARSE_ERROR = "RepositorySaveWriteBackupParseError";
	public static final String REPOSITORY_SAVE_WRITE_BACKUP_TIME = "RepositorySaveWriteBackupTime";

	public static final String REPOSITORY_TREATMENT_ASSIGNMENT_NOT_FOUND_ERROR = "RepositoryTreatmentAssignmentNotFoundError";
	/**
	 * Repository backup read results, mirroring the write group above: success, IO error, parse
	 * error and elapsed time.
	 */
	public static final String REPOSITORY_RESTORE_READ_BACKUP_SUCCESS = "RepositoryRestoreReadBackupSuccess";
	public static final String REPOSITORY_RESTORE_READ_BACKUP_IO_ERROR = "RepositoryRestoreReadBackupIOError";
	public static final String REPOSITORY_RESTORE_READ_BACKUP_PARSE_ERROR = "RepositoryRestoreReadBackupParseError";
	public static final String REPOSITORY_RESTORE_READ_BACKUP_TIME = "RepositoryRestoreReadBackupTime";
	public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_NOT_IN_REPO = "RepositoryGetTreatmentAssignmentNotInRepo";
	public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_ON_INVALIDATED = "RepositoryGetTreatmentAssignmentInvalidated";
	/**
	 * Names for the two kinds of assignment cleanup: expired and default.
	 */
	public static final String CLEAN_UP_EXPIRED_ASSIGNMENT = "CleanUpExpiredAssignment";
	public static final String CLEAN_UP_DEFAULT_ASSIGNMENT = "CleanUpDefaultAssignment";

	/**
	 * Reported by ExceptionLoggingThreadPoolExecutor each time a pool task ends with an exception.
	 */
	public static final String WEBLAB_EXECUTOR_EXCEPTION = "WeblabExecutorError";

	/**
	 * Trigger recording outcomes in the weblab base, including overridden and locally overridden
	 * cases.
	 */
	public static final String WEBLAB_BASE_RECORD_TRIGGER_FAILURE = "WeblabBaseRecordTriggerFailure";
	public static final String WEBLAB_BASE_RECORD_TRIGGER_SUCCESS = "WeblabBaseRecordTriggerSuccess";
	public static final String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDDEN = "WeblabBaseRecordTriggerOverriden_";
	public static final String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDDEN_LOCALLY = "WeblabBaseRecordTriggerOverridenLocally";

	/**
	 * Request filter cache events: a trigger request being added and an entry being removed.
	 */
	public static final String REQUEST_FILTER_CACHE_ADD_TRIGGER_REQUEST = "RequestFilterCacheAddTriggerRequest";
	public static final String REQUEST_FILTER_CACHE_ON_REMOVAL = "RequestFilterCacheOnRemoval";

	/**
	 * Service request building errors and invalid weblabs found in service responses.
	 */
	public static final String SERVICE_REQUEST_JSON_ENCODING_EXCEPTION = "ServiceRequestJsonEncodingException";
	public static final String SERVICE_REQUEST_HOST_APP_NAME_EXCEPTION = "ServiceRequestHostAppException";
	public static final String SERVICE_REQUEST_HOST_APP_EMPTY = "ServiceRequestPackageHostAppEmpty";
	public static final String SERVICE_RESPONSE_INVALID_WEBLAB = "ServiceResponseInvalidWeblab";

	/**
	 * Service client invoke outcomes, covering HTTP OK, no content, too long, failure, max retries
	 * reached, internal error and retries.
	 */
	public static final String SERVICE_CLIENT_INVOKE_HTTP_OK = "ServiceClientInvokeHttpOk";
	public static final String SERVICE_CLIENT_INVOKE_HTTP_NO_CONTENT = "ServiceClientInvokeHttpNoContent";
	public static final String SERVICE_CLIENT_INVOKE_REQ_TOO_LONG_SERVICE_RESP = "ServiceClientInvokeReqTooLongServiceResp";
	public static final String SERVICE_CLIENT_INVOKE_FAILURE = "ServiceClientInvokeFailure";
	public static final String SERVICE_CLIENT_INVOKE_MAX_RETRIES_REACHED_FAILURE = "ServiceClientInvokeMaxRetriesReachedFailure";
	public static final String SERVICE_CLIENT_INTERNAL_SERVICE_ERROR = "ServiceClientInternalServiceError";
	public static final String SERVICE_CLIENT_INVOKE_RETRIES = "ServiceClientInvokeRetries";

	/**
	 * Payload size names, with two variants ending in Mls3 and Dcm3 next to the general one.
	 */
	public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE = "MwacServiceClientPayloadSize";
	public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE_MLS = "MwacServiceClientPayloadSizeMls3";
	public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE_DCM = "MwacServiceClientPayloadSizeDcm3";

	/**
	 * Treatment assignment fetch outcomes through the service proxy, with separate success names
	 * for the Dcm and Mls variants.
	 */
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS = "ServiceProxyGetTreatmentAssignmentsSuccess";
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS_DCM = "ServiceProxyGetTreatmentAssignmentsSuccessDcm";
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS_MLS = "ServiceProxyGetTreatmentAssignmentsSuccessMls";
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_NULL_OR_EMPTY_FAILURE = "ServiceProxyGetTreatmentAssignmentsNullOrEmptyFailure";
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_FAILURE = "ServiceProxyGetTreatmentAssignmentsFailure";

	/**
	 * Trigger recording results through the service proxy, covering success, failures, invoke
	 * time, allocation mismatch and discarded triggers.
	 */
	public static final String SERVICE_PROXY_RECORD_TRIGGER_SUCCESS = "ServiceProxyRecordTriggerSuccess";
	public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE = "ServiceProxyRecordTriggerFailure";
	public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE_URI_TOO_LONG = "ServiceProxyRecordTriggerFailureURITooLong";
	public static final String SERVICE_PROXY_RECORD_TRIGGER_INVOKE_TIME = "ServiceProxyRecordTriggerInvokeTime";
	public static final String SERVICE_PROXY_RECORD_TRIGGER_ALLOCATION_MISMATCH = "ServiceProxyRecordTriggerAllocationMismatch";
	public static final String SERVICE_PROXY_RECORD_TRIGGER_DISCARD_TRIGGER = "ServiceProxyRecordTriggerDiscardTrigger";
	public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_INVOKE_TIME = "ServiceProxyGetTreatmentAssignmentsInvokeTime";

	public static final String CACHED_ASSIGNMENTS = "CachedAssignments";

	/**
	 * Builds the name by plain concatenation, so policy "Throttle" gives
	 * "ClientSideThrottlePolicyApplied" and a null policy gives "ClientSidenullPolicyApplied".
	 */
	public static String policyApplied(final String policy) {
		return "ClientSide"+policy+"PolicyApplied";
	}

	/**
	 * Same pattern as policyApplied: policy "Throttle" gives "ClientSideThrottleDeniedRequest".
	 */
	public static String policyDeniedRequest(final String policy) {
		return "ClientSide"+policy+"DeniedRequest";
	}

	/**
	 * Same pattern again: policy "Throttle" gives "ClientSideThrottleAllowedRequest".
	 */
	public static String policyAllowRequest(final String policy) {
		return "ClientSide"+policy+"AllowedRequest";
	}

	// Disallow construction
	private MobileWeblabMetricNames() {
	}
}
