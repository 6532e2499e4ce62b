package com.seltedor.utils.permission;

import java.util.List;

/**
 * Receives the outcome of a runtime permission request inside PermissionUtils.
 */
public interface PermissionListener {

    /**
     * Everything asked for is granted (before API 23, where nothing is checked).
     */
    void onGranted();

    /**
     * These permissions are granted.
     */
    void onGranted(List<String> grantedPermissions);

    /**
     * These permissions are denied.
     */
    void onDenied(List<String> deniedPermissions);
}
