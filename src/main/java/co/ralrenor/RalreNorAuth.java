/*
 * Holds the credentials, a token and a list of organization ids, which Gson reads and writes under
 * their serialized names.
 */
package co.ralrenor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RalreNorAuth {

    @SerializedName("ralreNorToken")
    @Expose
    private String ralreNorToken;

    /**
     * Left empty so Gson can create the object and fill both fields.
     */
    RalreNorAuth() {

    }

    /**
     * A non-positive organization leaves the list empty, which Builder.build rejects; for example
     * 0 gives an empty list and 42 gives [42].
     */
    public RalreNorAuth(String ralreNorToken, int organization) {
        this.ralreNorToken = ralreNorToken;

        List<Integer> list = new ArrayList<>();
        if(organization > 0 ) {
            list.add(organization);
        }

        this.organizations = list;
    }

    @SerializedName("organizations")
    @Expose
    private List<Integer> organizations = null;

    public String getRalreNorToken() {
        return ralreNorToken;
    }

    void setRalreNorToken(String ralreNorToken) {
        this.ralreNorToken = ralreNorToken;
    }

    public List<Integer> getOrganizations() {
        return organizations;
    }

    void setOrganizations(List<Integer> organizations) {
        this.organizations = organizations;
    }
}
