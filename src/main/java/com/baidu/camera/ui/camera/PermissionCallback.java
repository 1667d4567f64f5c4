/*
 * Single-method callback that handles a permission request and returns a boolean.
 */
package com.baidu.camera.ui.camera;

public interface PermissionCallback {
    boolean onRequestPermission();
}
