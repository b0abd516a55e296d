package com.dalnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;

/**
 * Stands for the device's user, who grants the app its permissions: PackageManager.checkPermission
 * under Robolectric answers from the package's requested and granted permissions.
 */
public class Host {
    public static void grantPermissions(Context context, String... permissions) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }
}
