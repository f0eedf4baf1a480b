/*
 * Inherits all update work from DfuBaseService; its only addition names the activity class opened
 * by notification taps.
 */
package cn.com.dravavia.gnblelib.modules.lock.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 门锁固件升级服务，通知栏点开时进入 NotificationActivity
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
