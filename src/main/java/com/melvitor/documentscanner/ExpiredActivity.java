/*
 * Exposes BaseExpiredActivity in this package, adding nothing of its own.
 */
package com.melvitor.documentscanner;

import com.melvitor.infrastructure.trial.BaseExpiredActivity;

public class ExpiredActivity extends BaseExpiredActivity {
}
