/*
 * One border image: its url and an int array read from "size".
 */
package ru.cyvavo.together.model.gson.border;

import com.google.gson.annotations.SerializedName;

public class BorderImageResponse {
    @SerializedName("size")
    public int sizes[];
    @SerializedName("url")
    public String url;
}
