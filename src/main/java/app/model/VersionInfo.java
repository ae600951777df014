/*
 * Holds the result of an update check: whether a newer version exists, whether updating is
 * required, and the new version's code, name, description and url. It has no table.
 */
package app.model;

import java.io.Serializable;

public class VersionInfo implements Serializable
{

    private boolean hasNewVersion;
    private String url;
    private boolean isMustUpdate;
    /**
     * versionCode is an int and versionName is free text; this class does not compare either
     * against a running version.
     */
    private int versionCode;
    private String describe;
    private String versionName;

    public String getDescribe()
    {
        return describe;
    }

    public String getUrl()
    {
        return url;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public boolean hasNewVersion()
    {
        return hasNewVersion;
    }

    public boolean isMustUpdate()
    {
        return isMustUpdate;
    }

    public void setDescribe(String describe)
    {
        this.describe = describe;
    }

    /**
     * Setter names drop the field prefixes: setMustUpdate writes isMustUpdate and setNewVersion
     * writes hasNewVersion, which are read back through isMustUpdate() and hasNewVersion().
     */
    public void setMustUpdate(boolean mustUpdate)
    {
        isMustUpdate = mustUpdate;
    }

    public void setNewVersion(boolean newVersion)
    {
        hasNewVersion = newVersion;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }
}
