// Stand-in for the Baidu map SDK (not served by any registry): the district search listener type, only passed along and never called.
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener
{
}
