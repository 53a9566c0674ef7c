package com.amazon.ihm.richard.weblab;

import java.util.ArrayList;
import java.util.List;

/**
 * The currently supported Weblab treatments.
 *
 */
public enum WeblabTreatment {

	/**
	 * Names must match the client's treatment strings because valueOf converts them. Declaration
	 * order sets the order of getTreatmentNames().
	 */
	OFF, C, T1, T2;

	/**
	 * Get a list of the treatment names
	 *
	 * @return the treatment names.
	 */
	public static List<String> getTreatmentNames() {
		List<String> treatmentNames = new ArrayList<>();
		WeblabTreatment[] allWeblabTreatments = WeblabTreatment.values();
		for (WeblabTreatment weblabTreatment : allWeblabTreatments) {
			treatmentNames.add(weblabTreatment.name());
		}
		return treatmentNames;
	}
}
