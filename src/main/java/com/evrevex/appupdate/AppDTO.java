package com.evrevex.appupdate;

/** What an update check found: where the APK is, its version, package name and MD5. */
public class AppDTO {
	private String appUpdateUrl;
	/**
	 * A dotted version name kept as text; order two of them with Util.compareVersions, because
	 * plain string order ranks 1.10 below 1.9.
	 */
	private String appVersion;
	private String packageName;
	private String appMd5;

	public String getAppUpdateUrl() {
		return appUpdateUrl;
	}

	public void setAppUpdateUrl(String appUpdateUrl) {
		this.appUpdateUrl = appUpdateUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppMd5() {
		return appMd5;
	}

	public void setAppMd5(String appMd5) {
		this.appMd5 = appMd5;
	}
}
