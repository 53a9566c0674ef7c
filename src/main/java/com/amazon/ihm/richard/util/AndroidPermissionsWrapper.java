/*
 * Forwards permission checks and requests to ContextCompat or to the support Fragment, grouped in
 * one instance class.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class AndroidPermissionsWrapper
{
	/**
	 * Checks against the fragment's host activity, so the fragment must be attached; returns
	 * PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public int checkPermission(Fragment fragment, final String permission) {
		return ContextCompat.checkSelfPermission(fragment.getActivity(), permission);
	}

	public int checkPermission(Context context, final String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public boolean shouldShowRequestPermissionRationale(final Fragment fragment, final String permission) {
		return fragment.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * The varargs become the permissions array, and the result is delivered to the fragment's
	 * onRequestPermissionsResult with this requestCode.
	 */
	public void requestPermissions(final Fragment fragment, final int requestCode, final String... permission) {
		fragment.requestPermissions(permission, requestCode);
	}
}
