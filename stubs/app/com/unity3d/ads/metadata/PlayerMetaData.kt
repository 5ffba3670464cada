/* Stand-in for Unity Ads' player metadata (see com/unity3d/ads/UnityAds.kt): it keeps the values. */
package com.unity3d.ads.metadata

import android.content.Context

class PlayerMetaData(context: Context) {
    private val values = mutableMapOf<String, String>()

    fun setServerId(id: String) { values["server_id"] = id }

    fun commit() {}
}
