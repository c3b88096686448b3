/*
 * Holds application details in public fields that callers fill and read directly; toString lists
 * appID, name, privacy statement, website and support email one per line, leaving out
 * emailOptions.
 */
package com.jalrafen.audiobible.login;

import java.util.List;

/**
 * Information about the application.
 */
public final class ApplicationInfo {

	public String appID;
	public String name;
	public String privacyStatement;
	public List<EmailOption> emailOptions;
	public String website;
	public String supportEmail;

	@Override
	public String toString() {
		return "appID: " + appID + "\n" +
				"name: " + name + "\n" +
				"termsAndPrivacy url: " + privacyStatement + "\n" +
				"website: " + website + "\n" +
				"supportEmail: " + supportEmail;
	}
}
