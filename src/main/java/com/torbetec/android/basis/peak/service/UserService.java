/*
 * Supplies user info as a WebUserInfo promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;

public interface UserService {
	Promise<WebUserInfo> getUserInfo();
}
