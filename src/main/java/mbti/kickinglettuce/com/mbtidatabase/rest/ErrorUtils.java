/*
 * Turns failed Retrofit calls into feedback for the user. handleError reads an HTTP error response
 * through parseError, shows a toast and reports the message to the server through RestClient.
 * handleFailure handles throwables from the transport layer: it hides an optional layout, shows a
 * toast and reports the message too, except for unknown-host and "timeout" cases. Both reports are
 * sent with empty callbacks, so their outcome is ignored. Neither method does anything when the
 * context is null.
 */
package mbti.kickinglettuce.com.mbtidatabase.rest;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.UnknownHostException;

import mbti.kickinglettuce.com.mbtidatabase.R;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {

    /**
     * For status below 500 the error body is decoded into ApiError fields, so a 404 with a JSON
     * body yields whatever code and message the body carries. For 500 and above the body is never
     * read, so a 503 gives code 503 and the fixed message. Any exception during decoding returns a
     * freshly constructed ApiError instead of the partly decoded one.
     */
    private static ApiError parseError (Response<?> response) {
        ApiError error = new ApiError();

        if ( response.code() < 500 ) {
            // Taking the converter from the shared Retrofit instance means error bodies go through
            // the same lenient Gson setup as normal responses.
            Converter<ResponseBody, ApiError> converter =
                    RestClient.getRetrofit().responseBodyConverter(ApiError.class, new Annotation[0]);

            try {
                error = converter.convert(response.errorBody());
            } catch (IOException e) {
                return new ApiError();
            } catch ( Exception e) {
                e.printStackTrace();
                return new ApiError();
            }
        } else {
            error.setCode(response.code());
            error.setMessage("Unknown server error.  Please stand by or try again.");
        }

        return error;
    }

    /**
     * Returns without any feedback when the throwable has a null or empty message. In that case
     * even the layout stays visible.
     */
    public static void handleFailure (Throwable t, Context context, LinearLayout layout, String logTag) {
        if ( context!= null && t != null && t.getMessage() != null && t.getMessage().length() > 0 ) {
            if ( layout!= null ) {
                // The layout is hidden before the toast in every remaining branch.
                layout.setVisibility(View.GONE);
            }
            // A host that cannot be resolved is reported to the user as a network outage, and no
            // report is sent to the server.
            if ( t instanceof UnknownHostException) {
                Toast.makeText(context, R.string.network_connection_down, Toast.LENGTH_SHORT).show();
            } else if (t.getMessage() != null) {
                Log.e(logTag, t.getMessage());
                t.printStackTrace();
                // Only the exact, case-sensitive message "timeout" gets the long toast. It also
                // skips the server report.
                if ( t.getMessage().equals("timeout") ) {
                    Toast.makeText(context, R.string.failure_from_rest_message_timeout,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.failure_from_rest_message, Toast.LENGTH_SHORT).show();
                    // RestClient.get(context) refreshes the session values that its interceptor
                    // appends to this report request. The logTag becomes the report's tag.
                    Call<Boolean> errorCall = RestClient.get(context).sendErrorsToServer(t.getMessage(), logTag,
                            "FAILURE");
                    // Both callbacks are empty, so a failed report is dropped rather than fed back
                    // into handleFailure.
                    errorCall.enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {

                        }
                    });
                }
            }
        }
    }


    /**
     * A message from the server is shown verbatim only for code 400. Every non-empty message is
     * reported with type "ERROR", including 400s. An empty message gets a generic toast and no
     * report.
     */
    public static void handleError (Response<?> response, Context context, String logTag) {
        ApiError error = parseError(response);
        if ( error != null && context!= null ) {
            if ( error.getMessage().length() > 0 ) {
                if (error.getCode() == 400) {
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.error_from_rest_message, Toast.LENGTH_SHORT)
                            .show();
                }
                Call<Boolean> errorCall = RestClient.get(context).sendErrorsToServer(error.getMessage(),
                        logTag, "ERROR");
                errorCall.enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {

                    }
                });
            } else {
                // No report is sent here, since there is no message to send.
                Toast.makeText(context, R.string.unknown_problem_message, Toast.LENGTH_SHORT).show();
            }
        }
    }


}
