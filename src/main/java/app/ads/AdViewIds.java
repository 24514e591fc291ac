package app.ads;

import com.valsalix.screenrecorder.R;

/** The views that AdManager fills: the banner and native slots and the native ad's assets. */
public final class AdViewIds {
    public static final int BANNER_SHIMMER = R.id.banner_shimmer;
    public static final int BANNER_CONTAINER = R.id.banner_container;
    public static final int NATIVE_SHIMMER = R.id.native_shimmer;
    public static final int NATIVE_AD_CONTAINER = R.id.native_ad_container;
    public static final int AD_MEDIA = R.id.ad_media;
    public static final int AD_HEADLINE = R.id.ad_headline;
    public static final int AD_BODY = R.id.ad_body;
    public static final int AD_CALL_TO_ACTION = R.id.ad_call_to_action;
    public static final int AD_ICON = R.id.ad_icon;
}
