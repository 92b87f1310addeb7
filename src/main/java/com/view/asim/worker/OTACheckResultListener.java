/*
 * Callback for an OTA check: whether a newer version exists, plus its rule.
 */
package com.view.asim.worker;

import com.view.asim.model.UpgradeRule;

/**
 * OTA检测结果
 */
public interface OTACheckResultListener {
	public void onCheckResult(boolean hasNewVersion, UpgradeRule rule);
}
