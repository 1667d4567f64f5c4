/*
 * Empty view model that can also observe a lifecycle; it adds no behaviour.
 */
package com.telnolin.myutils.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel

class BaseViewModel : ViewModel(), DefaultLifecycleObserver {
}
