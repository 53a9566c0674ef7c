package com.amazon.ihm.richard.weblab;

/** This is where we keep our weblab experiments. */
public final class Experiments {

	/**
	 * Private constructor keeps this holder class from being instantiated.
	 */
	private Experiments() {
	}
}
