// Stand-in for com.amazon.weblab.mobile.cache.ICachePolicy of the weblab client library (not served).
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Applied by the repository to a cached assignment before it hands it out.
 */
public interface ICachePolicy {

    void applyPolicy(TreatmentAssignment treatmentAssignment);
}
