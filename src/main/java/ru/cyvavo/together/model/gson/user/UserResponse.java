/*
 * Gson model of a user profile, each field filled from the JSON key written beside it.
 */
package ru.cyvavo.together.model.gson.user;

import com.google.gson.annotations.SerializedName;

public class UserResponse {
    @SerializedName("user_id")          public String mongoId;
    @SerializedName("login")            public String login;
    @SerializedName("first_name")       public String firstName;
    @SerializedName("last_name")        public String lastName;
    @SerializedName("gender")           public int gender;
    @SerializedName("avatar_url")       public String avatarUrl;
    @SerializedName("cover_url")        public String coverUrl;
    /**
     * Filled from acc_type, a key that does not match the field name.
     */
    @SerializedName("acc_type")         public int accountType;
    @SerializedName("records_count")    public int recordsCount;
    @SerializedName("space_used")       public int spaceUsed;
    @SerializedName("premium")          public boolean premium;
    /**
     * Arrives as an int array and stays null when the key is absent.
     */
    @SerializedName("external_accounts")public int[] externalAccounts;
    /**
     * The created and updated values are read as doubles, and a missing key leaves 0.
     */
    @SerializedName("created")          public double created;
    @SerializedName("updated")          public double updated;
}
