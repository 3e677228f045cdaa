/*
 * Reply to a download-link request: base response fields plus the link string under
 * "download_link".
 */
package ru.cyvavo.together.model.gson.download;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.BaseResponse;

public class CreateDownloadLinkResponse extends BaseResponse {
    @SerializedName("download_link")
    public String downloadLink;
}
