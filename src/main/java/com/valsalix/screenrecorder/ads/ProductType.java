/*
 * Product kinds that choose the billing query type; NONE matches neither type.
 */
package com.valsalix.screenrecorder.ads;

public
enum ProductType{INAPP,SUBS,NONE}
