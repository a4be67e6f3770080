/*
 * Holds ten app details as strings. The constructor sets them once, and only getters follow, with
 * no setters. Nothing is validated, so any of them may be null or empty, just as the caller passed
 * it.
 */
package app.remote.items;

public class AppInfo {

    private String appName, appLogo, appDescription, appVersion, company, contact, email, website, privacyPolicy, developedBy;

    /**
     * All ten parameters are Strings, so swapping two arguments still compiles and only shows up
     * as wrong text at run time; keep the call sites in this order.
     */
    public AppInfo(String appName, String appLogo, String appDescription, String appVersion, String company, String contact,
                   String email, String website, String privacyPolicy, String developedBy) {
        this.appName = appName;
        this.appLogo = appLogo;
        this.appDescription = appDescription;
        this.appVersion = appVersion;
        this.company = company;
        this.contact = contact;
        this.email = email;
        this.website = website;
        this.privacyPolicy = privacyPolicy;
        this.developedBy = developedBy;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCompany() {
        return company;
    }

    public String getContact() {
        return contact;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getDevelopedBy() {
        return developedBy;
    }
}
