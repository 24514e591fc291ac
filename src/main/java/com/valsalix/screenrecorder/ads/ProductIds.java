/*
 * Holds the product ids: one in-app id and three subscription ids, the latter used by the
 * subscription details query after connecting.
 */
package com.valsalix.screenrecorder.ads;

import java.util.Arrays;
import java.util.List;

public class ProductIds {
    public static List<String> INAPP_SKUS =
            Arrays.asList(
                    "remove_ads"
            );

    public static List<String> SUBS_SKUS =
            Arrays.asList(
                    "one_month",
                    "three_months",
                    "one_year");
}
