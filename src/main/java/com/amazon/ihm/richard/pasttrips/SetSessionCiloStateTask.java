/*
 * Sends a session's CiloState and receipt details through the FenceClient on a background thread.
 * The constructor captures the store id, session id, state and receipt details. doInBackground
 * builds a SetSessionCiloStateInput using the state's string form and makes one call. Any
 * exception is logged and swallowed, and the task yields no result, so callers get no signal of
 * success or failure.
 */
package com.amazon.ihm.richard.pasttrips;

import android.os.AsyncTask;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.ReceiptDetails;
import com.amazon.ihm.snoo.CiloState;
import com.amazon.ihm.snoo.SetSessionCiloStateInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSessionCiloStateTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetSessionCiloStateTask.class);

    private final FenceClient fenceClient;
    private final String storeId;
    private final String sessionId;
    private final CiloState ciloState;
    private final ReceiptDetails receiptDetails;

    public SetSessionCiloStateTask(FenceClient fenceClient, String storeId, String sessionId, CiloState ciloState, ReceiptDetails receiptDetails) {
        this.fenceClient = fenceClient;
        this.storeId = storeId;
        this.sessionId = sessionId;
        this.ciloState = ciloState;
        this.receiptDetails = receiptDetails;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A null ciloState throws here and ends in the catch block, the same as a failed call.
            SetSessionCiloStateInput input = new SetSessionCiloStateInput(storeId, sessionId, ciloState.toString(), receiptDetails);
            fenceClient.newSetSessionCiloStateCall().call(input);

            LOGGER.debug("Set session cilo state to " + ciloState + " for " + sessionId + " in " + storeId);
        } catch (Exception e) {
            LOGGER.error("Could not set session cilo state to " + ciloState + " for " + sessionId + " in " + storeId, e);
        }

        // The Void result is always null; the outcome appears only in the log.
        return null;
    }
}
