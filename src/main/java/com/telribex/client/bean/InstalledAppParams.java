/*
 * Two Boolean filters, one for system apps and one for third-party apps, written under JSON keys
 * that differ from the Java field names.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class InstalledAppParams {

    @SerializedName("include_system_apps")
    private Boolean includeSystemApps;

    /**
     * This key mixes underscores with camel case, and Gson matches it only by this exact spelling.
     */
    @SerializedName("include_thirdParty_apps")
    private Boolean includeThirdPartyApps;
}
