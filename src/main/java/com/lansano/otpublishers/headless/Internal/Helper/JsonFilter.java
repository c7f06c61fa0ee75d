package com.lansano.otpublishers.headless.Internal.Helper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFilter {

    /**
     * Remove all keys starting with ISF2V2, ISP2V2, IAB2V2_ or IFE2V2.
     * @param jsonPayload The full JSON payload
     * @return JSON String that excludes those keys
     */
    @VisibleForTesting
    public static String removeExcludedKeys(@NonNull final JSONObject jsonPayload) throws JSONException {
        // Keys are matched by prefix only, so a key that merely contains one of the four markers
        // later on is kept. Values are copied as they are, and an empty payload gives "{}".
        JSONObject filteredObject = new JSONObject();
        Iterator<String> iter = jsonPayload.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonPayload.get(key);
            // All four checks must fail for a key to survive. Note "IAB2V2_" needs the underscore
            // while the other three prefixes do not.
            if (!key.startsWith("ISF2V2") && !key.startsWith("ISP2V2") &&
                    !key.startsWith("IAB2V2_") && !key.startsWith("IFE2V2")) {
                filteredObject.put(key, value);
            }
        }

        return filteredObject.toString();
    }
}
