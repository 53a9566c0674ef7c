/*
 * Background task that fetches a transient SQS queue from the fence service and turns it into a
 * ready SQS client, the queue URL and a renewal deadline. doInBackgroundInternal builds session
 * credentials from the response and sets the client's region, parsed from the queue URL. It then
 * converts the queue's absolute timeout into a deadline on the elapsedRealtime clock, five minutes
 * early. The result is returned to the superclass, which was given the callback, and
 * SqsQueueDetails carries these values to the poller that compares elapsedRealtime against the
 * deadline.
 */
package com.amazon.ihm.richard.sqs;

import android.os.SystemClock;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetTransientQueueInput;
import com.amazon.ihm.fence.QueueDetails;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.datetime.DeviceClockManager;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetQueueDetailsTask extends ExceptionHandlingAsyncTask<Void, Void, GetQueueDetailsTask.SqsQueueDetails> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetQueueDetailsTask.class);

    /**
     * The host must have the form sqs.<region>.amazonaws.com, and group 1 captures the region
     * part, for example "us-east-1".
     */
    private static final Pattern SQS_QUEUE_REGION_PATTERN = Pattern.compile("https://sqs\\.([\\w-]*)\\.amazonaws.com/.*");

    // Start refreshing credentials five minutes before they expire
    private static final long REFRESH_LEAD_TIME = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    private final FenceClient fenceClient;
    private final DeviceClockManager deviceClockManager;

    public GetQueueDetailsTask(final FenceClient fenceClient, final DeviceClockManager deviceClockManager,
                               final CancellableCallback<SqsQueueDetails> callback) {
        super(callback);
        this.fenceClient = fenceClient;
        this.deviceClockManager = deviceClockManager;
    }

    @Override
    protected SqsQueueDetails doInBackgroundInternal(final Void... params) throws Exception {
        final QueueDetails queueDetails = fenceClient.newGetTransientQueueCall().call(new GetTransientQueueInput());
        final BasicSessionCredentials credentials = new BasicSessionCredentials(queueDetails.getAccessKeyId(),
                                                                                queueDetails.getSecretAccessKey(),
                                                                                queueDetails.getSessionToken());

        final String queueUrl = queueDetails.getUrl();
        final AmazonSQS sqsClient = new AmazonSQSClient(credentials);
        sqsClient.setRegion(getQueueRegion(queueUrl));

        LOGGER.debug("Subscribing to queue {}", queueUrl);
        // Uses the estimated server time rather than the device clock, so device clock skew does
        // not shift the remaining span.
        final long nowUtcMillis = deviceClockManager.getEstimatedServerTime().getMillis();
        // The timeout is treated as an absolute time in seconds on the same scale as the server
        // time, so it is scaled to milliseconds before the subtraction.
        final long queueTimeoutReferenceTimeMs = queueDetails.getTimeout() * 1000L;
        // Worked example: a timeout of 1,000,000 s gives 1,000,000,000 ms; with now at 999,400,000
        // ms, 600,000 ms remain, and minus the 300,000 ms lead time renewal is due in 300,000 ms.
        final long renewalDeviceTimeMs = queueTimeoutReferenceTimeMs - nowUtcMillis - REFRESH_LEAD_TIME;
        // Protect against any case where the queue credentials are already out of valid time bands, as compared to the device clock
        final long timeoutKeepingMyselfHonest = Math.max(renewalDeviceTimeMs, 0);

        // Moves the deadline onto the elapsedRealtime clock, which is monotonic, so later changes
        // to the wall clock do not affect it; in the example the deadline is the current
        // elapsedRealtime plus 300,000 ms.
        final long timeoutElapsedRealtime = SystemClock.elapsedRealtime() + timeoutKeepingMyselfHonest;

        return new SqsQueueDetails(sqsClient, queueUrl, timeoutElapsedRealtime);
    }

    /**
     * Parses the region out of the queue URL.
     */
    private Region getQueueRegion(final String sqsQueueUrl) {
        final Matcher matcher = SQS_QUEUE_REGION_PATTERN.matcher(sqsQueueUrl);
        // A URL of any other form makes the task fail with this exception, and a region name that
        // Regions.fromName does not recognise makes that call throw as well.
        if (!matcher.matches()) {
            throw new RuntimeException("Could not parse region out of transient queue received from fence: " + sqsQueueUrl);
        }
        final Region region = Region.getRegion(Regions.fromName(matcher.group(1)));
        return region;
    }

    public static class SqsQueueDetails {
        private final AmazonSQS sqsClient;
        private final String queueUrl;
        /**
         * Deadline in SystemClock.elapsedRealtime milliseconds, not wall-clock time.
         */
        private final long elapsedRealtimeRenewalMs;

        SqsQueueDetails(final AmazonSQS sqsClient, final String queueUrl, final long elapsedRealtimeRenewalMs) {
            // A null client or URL throws NullPointerException here, so the getters never return
            // null.
            this.sqsClient = Preconditions.checkNotNull(sqsClient);
            this.queueUrl = Preconditions.checkNotNull(queueUrl);
            this.elapsedRealtimeRenewalMs = elapsedRealtimeRenewalMs;
        }

        public AmazonSQS getSqsClient() {
            return sqsClient;
        }

        public String getQueueUrl() {
            return queueUrl;
        }

        public long getElapsedRealtimeRenewalMs() {
            return elapsedRealtimeRenewalMs;
        }
    }
}
