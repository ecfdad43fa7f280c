/*
 * Configuration shared by LoginHandler and SettingsFile: string-valued switches, the admin
 * password, file locations, address ranges and ports. SettingsFile calls the setters when it loads
 * the settings file or changes the password.
 */
package se.zalvivex.http;

import java.util.Date;
import java.util.Map;

interface Settings {
    /**
     * LoginHandler treats only "on", ignoring case, as enabled.
     */
    public String getIpRestriction();

    /**
     * Every value must be an IpRange, since saveSettings casts each one.
     */
    public Map getIpRanges();

    public boolean isLocalHostNoLogin();

    public boolean isChangeSettingsLocalOnly();

    public boolean isLocalRequest(final Request request);
    
    public boolean isIpAllowed(final Request request);
    
    public String getAppletCode();

    public String getAppletArchive();

    /**
     * Used as a direct prefix for file names, so it must end with a separator.
     */
    public String getServerDirectory();

    public String getApplicationName();

    public String getHostAddress();

    public String getSettingsPath();

    public String getBannerImage();

    public String getCanonicalHost();

    public String getExtDescription();

    public String getExtSecurity();

    public String getLocalHostNoLogin();

    public String getSettingsFileName();

    public String getAdminPassword();

    public String getCipherName();

    public String getWebAccessLocalHostOnly();

    public Date getLastModified();

    public String getSslSetting();

    public void setPassword(final String password);

    public void setExtDescription(final String extDesc);

    public void setExtSecurity(final String extSecurity);

    public void setIpRestriction(final String ipRestriction);

    public void setLocalHostNoLogin(final String local);

    public void setWebAccessLocalHostOnly(final String access);

    public void setSsl(final String ssl);

    public void addIpRange(final IpRange range);

    public int getHttpPort();

    public int getHttpsPort();

}
