package com.seltedor.utils.permission;

import java.util.List;

/**
 * What a caller of PermissionUtils.requestPermission wants done with the answer.
 */
public interface PermissionCallBack {

    /**
     * Everything asked for is granted (before API 23, where nothing is checked).
     */
    void doSomeGranted();

    /**
     * These permissions are granted.
     */
    void doSomeGranted(List<String> grantedPermissions);

    /**
     * These permissions are denied.
     */
    void doSomeDenied(List<String> deniedPermissions);
}
