package com.elmeno.uhf.lib.services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the settings that the reader module does not hold itself (result sending, RSSI filter,
 * finder mode, output mode, ...), by section and key.
 */
public class UHFSettingService {
    private final Map<String, String> mParams = new ConcurrentHashMap<>();

    public String getParam(String section, String key, String defaultValue) {
        String value = mParams.get(section + "/" + key);
        return value != null ? value : defaultValue;
    }

    public int getIntParamValue(String section, String key, int defaultValue) {
        try {
            return Integer.parseInt(getParam(section, key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A null value removes the setting. */
    public void setParam(String section, String key, String value) {
        if (value == null) {
            mParams.remove(section + "/" + key);
        } else {
            mParams.put(section + "/" + key, value);
        }
    }

    public Map<String, Object> getAllParams() {
        return new HashMap<>(mParams);
    }
}
