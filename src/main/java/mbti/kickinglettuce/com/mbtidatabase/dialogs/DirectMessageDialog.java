/*
 * Writes and sends a direct message as the logged-in user. onCreate fills the recipient line,
 * subject and body from the Notification, and the send button refuses a body that is blank or left
 * exactly as prefilled. sendMessage posts sender, recipient, subject, body and the notification id
 * as reply id. On success it tells OnDirectMessageListener and closes; on an error or failure it
 * stays open with the text kept.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnDirectMessageListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Notification;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes a direct message to the sender of the given notification: user_id and username name the
 * recipient, notification_subject and notification_message prefill the subject and the (quoted)
 * body, and id is sent as the reply id.
 */
public class DirectMessageDialog extends AppCompatDialog {
    private final String TAG = DirectMessageDialog.class.getSimpleName();

    private Context mContext;
    private Notification mMessage;
    private OnDirectMessageListener mCallback;
    private EditText etSubject;
    private EditText etBody;

    public DirectMessageDialog(Context context, Notification message, OnDirectMessageListener listener) {
        super(context);
        mContext = context;
        mMessage = message;
        mCallback = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_direct_message);
        setTitle(R.string.notify_direct_message);

        TextView tvTo = findViewById(R.id.tvMessageTo);
        // The recipient's username fills the format argument of notify_message_to.
        tvTo.setText(mContext.getString(R.string.notify_message_to, mMessage.username));
        etSubject = findViewById(R.id.etMessageSubject);
        etSubject.setText(mMessage.notification_subject);
        etBody = findViewById(R.id.etMessageBody);
        etBody.setText(mMessage.notification_message);

        Button bSend = findViewById(R.id.bSendMessage);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body is compared untrimmed with the prefill. For example, a body left as the
                // prefilled quote is refused, and so is one with only spaces typed.
                String body = etBody.getText().toString();
                // Nothing written above the quoted text counts as empty.
                if (body.trim().length() == 0 || body.equals(mMessage.notification_message)) {
                    Toast.makeText(mContext, R.string.can_not_leave_blank, Toast.LENGTH_SHORT).show();
                } else {
                    // The subject is sent as typed and may be empty.
                    sendMessage(etSubject.getText().toString(), body);
                }
            }
        });

        // Attributes are copied first so that only the width changes, making the dialog span the
        // screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    private void sendMessage(String subject, String body) {
        RestClient.get(mContext)
                .sendDirectMessage(PrefsActivity.getLoggedInUserId(mContext), mMessage.user_id, subject, body, mMessage.id)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            // initiated: a new conversation rather than a reply
                            mCallback.onMessageSent(mMessage.id == 0);
                            // The listener is called before the dialog closes, and only when the
                            // response was successful.
                            dismiss();
                        } else {
                            // Error responses are reported through ErrorUtils, and the dialog
                            // stays open so the message can be sent again.
                            ErrorUtils.handleError(response, mContext, TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, mContext, null, TAG);
                    }
                });
    }
}
