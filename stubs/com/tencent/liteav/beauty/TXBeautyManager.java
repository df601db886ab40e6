// Stand-in for Tencent's TRTC SDK: the beauty filter runs on the phone's camera frames; here it keeps what it is given.
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class TXBeautyManager {

    /**
     * Only this stub records the calls here; the SDK's TXBeautyManager has no settings map to read
     * them back from.
     */
    public final Map<String, Object> settings = new HashMap<>();

    public void setBeautyStyle(int beautyStyle) {
        settings.put("beautyStyle", beautyStyle);
    }

    public void setBeautyLevel(float beautyLevel) {
        settings.put("beautyLevel", beautyLevel);
    }

    public void setWhitenessLevel(float whitenessLevel) {
        settings.put("whitenessLevel", whitenessLevel);
    }

    public void setRuddyLevel(float ruddyLevel) {
        settings.put("ruddyLevel", ruddyLevel);
    }

    public void enableSharpnessEnhancement(boolean enable) {
        settings.put("sharpness", enable);
    }

    public void setFilter(Bitmap image) {
        settings.put("filter", image);
    }

    public void setFilterStrength(float strength) {
        settings.put("filterStrength", strength);
    }
}
