// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
// serves: asks the platform for the permissions that are not granted yet, then emits what
// checkSelfPermission reports for each of them.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {

    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Emits one Permission per name, in order, then completes.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            }
            List<Permission> results = new ArrayList<>();
            for (String permission : permissions) {
                results.add(new Permission(permission,
                        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED,
                        activity.shouldShowRequestPermissionRationale(permission)));
            }
            return Observable.fromIterable(results);
        });
    }
}
