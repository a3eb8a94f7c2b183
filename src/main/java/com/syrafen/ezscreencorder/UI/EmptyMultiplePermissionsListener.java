/*
 * Implements Dexter's MultiplePermissionsListener with both callbacks empty.
 * SnackbarOnAnyDeniedMultiplePermissionsListener extends it, overriding onPermissionsChecked and
 * calling super first.
 */
package com.syrafen.ezscreencorder.UI;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Both callbacks do nothing, so subclasses override only the ones they need.
 */
public class EmptyMultiplePermissionsListener implements MultiplePermissionsListener {

  @Override public void onPermissionsChecked(MultiplePermissionsReport report) {

  }

  @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
  }
}
