/*
 * Loads the customer's name and email address on a background loader thread and returns them
 * together in one CustomerInformation. The name comes from the AuthenticationManager and the
 * address from a FenceClient call. Each lookup is tried on its own, so a RuntimeException in one
 * leaves that field unset but does not stop the other. A failure counter is added to the supplied
 * metric event after each lookup; this loader never records that event itself.
 */
package com.amazon.ihm.richard.authentication;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetEmailAddressV2Input;
import com.amazon.ihm.fence.GetEmailAddressV2Output;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link android.support.v4.content.AsyncTaskLoader} for fetching the customer's name and
 * email address.
 */
public class CustomerInformationLoader extends ExceptionHandlingAsyncTaskLoader<CustomerInformation> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerInformationLoader.class);

    private final AuthenticationManager authenticationManager;
    /**
     * Chooses between the full name and the first name for the name lookup.
     */
    private final boolean requestFullName;
    private final FenceClient fenceClient;
    private final MetricEvent metricEvent;

    public CustomerInformationLoader(Context context, AuthenticationManager authenticationManager,
            boolean requestFullName, FenceClient fenceClient, MetricEvent metricEvent) {
        super(context);
        this.authenticationManager = authenticationManager;
        this.requestFullName = requestFullName;
        this.fenceClient = fenceClient;
        this.metricEvent = metricEvent;
    }

    @Override
    protected CustomerInformation loadInBackgroundInternal() throws Exception {
        // Starts empty; a field stays unset when its lookup throws.
        CustomerInformation info = new CustomerInformation();

        try {
            String customerName = requestFullName ? authenticationManager.getCustomerFullName() : authenticationManager
                    .getCustomerFirstName();
            info.setName(customerName);
        } catch (RuntimeException ex) {
            LOGGER.warn("Unable to fetch customer first name.", ex);
        }

        // Update metric.
        boolean customerNameLoadSuccess = !Strings.isNullOrEmpty(info.getName());
        // The counter is 1 when the name is null or empty, including after a caught exception, and
        // 0 otherwise.
        metricEvent.addCounter("CustomerNameLoadFailure",
                customerNameLoadSuccess ? 0 : 1);

        try {
            GetEmailAddressV2Input emailInput = new GetEmailAddressV2Input();
            // The returned address may be null or empty, which the metric below counts as a
            // failure.
            GetEmailAddressV2Output emailResponse = fenceClient
                    .newGetEmailAddressV2Call().call(emailInput);
            info.setEmailAddress(emailResponse.getEmailAddress());
        } catch (RuntimeException ex) {
            LOGGER.warn("Unable to fetch customer email address.", ex);
        }

        // Update metric.
        boolean emailLoadSuccess = !Strings.isNullOrEmpty(info.getEmailAddress());
        // Same rule as the name counter: a null or empty address, whether returned by the call or
        // left unset by an exception, records 1.
        metricEvent.addCounter("CustomerEmailAddressLoadFailure",
                emailLoadSuccess ? 0 : 1);

        // Returned even when both lookups failed, so the caller gets an object with unset fields
        // rather than an exception from either lookup.
        return info;
    }
}
