// Stand-in for the closed ad SDK's ad entity: only the fields AdActivity reads.
package com.tmsdk.module.ad;

public class StyleAdEntity {
    public String mPkgName;
    public String mDownloadUrl;
    public String mMainTitle;
    public String mIconUrl;
}
