/*
 * Declares the auth POST, sending the formatted token as a header and the organization map as the
 * body.
 */
package co.ralrenor;

import co.ralrenor.utils.Constants;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface RalreNorApiService {

    @POST("auth")
    Call<RalreNorAuth> authenticate(@Header(Constants.AUTH_HEADER_KEY) String value, @Body HashMap<String, Object> organization);

}
