/*
 * Disk usage bean with total, used and free sizes as boxed Long values, so a JSON key that is
 * absent leaves its field null rather than zero.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiskUsageInfo {

    @SerializedName("totalSize")
    private Long totalSize;

    @SerializedName("usedSize")
    private Long usedSize;

    @SerializedName("freeSize")
    private Long freeSize;
}
