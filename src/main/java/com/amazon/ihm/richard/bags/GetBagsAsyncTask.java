/*
 * Fetches the eligible bags from BagManager on a background thread, with the result handed on
 * through FragmentAwareAsyncTask to the given callback. The task counts as valid only while the
 * base check passes and the fragment is resumed.
 */
package com.amazon.ihm.richard.bags;

import android.support.v4.app.Fragment;

import com.amazon.ihm.fence.GetEligibleBagsOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.FragmentAwareAsyncTask;

public class  GetBagsAsyncTask extends
        FragmentAwareAsyncTask<Void, Void, GetEligibleBagsOutput> {

    private final BagManager bagManager;
    /**
     * Kept only for the isResumed check in isTaskValid.
     */
    private final Fragment fragment;

    public GetBagsAsyncTask(Fragment fragment, BagManager bagManager,
                            CancellableCallback<GetEligibleBagsOutput> callback) {
        super(fragment, callback);
        this.bagManager = bagManager;
        this.fragment = fragment;
    }

    @Override
    protected GetEligibleBagsOutput doInBackgroundInternal(Void... params) throws Exception {
        return bagManager.getBags();
    }

    @Override
    protected boolean isTaskValid() {
        // Adds the fragment's resumed state to the base validity check, so a paused fragment makes
        // the task invalid.
        return super.isTaskValid() && fragment.isResumed();
    }
}
