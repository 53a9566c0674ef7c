/*
 * Response carrying one treatment name, filled by Jackson from the treatmentName key through the
 * annotated constructor and read through a getter.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GetWeblabTreatmentNameOutput {

    private final String treatmentName;

    @JsonCreator
    public GetWeblabTreatmentNameOutput(@JsonProperty("treatmentName") String treatmentName)
    {
        this.treatmentName = treatmentName;
    }

    public String getTreatmentName() {
        return treatmentName;
    }
}
