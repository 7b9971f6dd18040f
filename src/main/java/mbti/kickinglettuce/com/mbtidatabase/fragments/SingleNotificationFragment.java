/*
 * Shows one notification that the hosting activity passes in its intent extras. onActivityCreated
 * reads the Notification, parses its notification_message as JSON, and lets the JSON "type" field
 * pick the type icon, which images and buttons are visible, and what reply and upvote do. Reply
 * buttons open either a DirectMessageDialog or a CommentDialog with this fragment as the listener,
 * and those callbacks answer with a snackbar. Upvote sends a vote of 1 through RestClient. The
 * progress layout is shown while the views are filled and hidden at the end of setup.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.UserProfileActivity;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.CommentDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.DirectMessageDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentDialogListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnDirectMessageListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.model.Notification;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleNotificationFragment extends Fragment
        implements OnCommentDialogListener, OnDirectMessageListener {

    /**
     * Passed to ErrorUtils so failed upvote requests are reported under this class name.
     */
    private static final String TAG = SingleNotificationFragment.class.getSimpleName();
    private Intent intent;
    private LinearLayout pDialog;
    /**
     * Notification read from the activity intent in getExtras; the click listeners read it again
     * when clicked, not when they are created.
     */
    private Notification n;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_single_notification, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getExtras();
        // All lookups go through the activity's view hierarchy, so these ids must not clash with
        // other views in the same activity.
        pDialog = getActivity().findViewById(R.id.progressLayout);

        pDialog.setVisibility(View.VISIBLE);
        final ImageView ivType = getActivity().findViewById(R.id.ivType);
        ImageView ivProfile = getActivity().findViewById(R.id.ivProfile);
        ImageView ivUser = getActivity().findViewById(R.id.ivUser);
        TextView tvTitle = getActivity().findViewById(R.id.tvTitle);
        TextView tvMessageTop = getActivity().findViewById(R.id.tvMessageTop);
        TextView tvMessageBody = getActivity().findViewById(R.id.tvMessageBody);
        final Button bReply = getActivity().findViewById(R.id.bReply);
        final Button bUpvote = getActivity().findViewById(R.id.bUpvote);
        Button bUserProfileStandalone = getActivity().findViewById(R.id.bUserProfileStandalone);
        Button bProfileStandalone = getActivity().findViewById(R.id.bProfileStandalone);
        Button bUserProfile = getActivity().findViewById(R.id.bUserProfile);
        Button bProfile = getActivity().findViewById(R.id.bProfile);
        final LinearLayout llProfileButtons = getActivity().findViewById(R.id.llProfileButtons);

        try {
            // Every JSON read below sits in this try: a malformed message, or a getString or
            // getInt on a missing key, throws JSONException and skips all remaining setup, leaving
            // later views as the layout defines them.
            final JSONObject json = new JSONObject(n.notification_message);

            if  ((getActivity() != null) && (n != null)) {

                // A non-empty username wins over the admin check, so the "Community Admin" title
                // appears only when no username came with the notification.
                if ((n.username != null) && (n.username.length() > 0)) {

                    tvTitle.setText("From: " + n.username);
                    bUserProfileStandalone.setText(n.username);

                } else if ((json.getString("type").equals("admintouser"))) {

                    tvTitle.setText("From: Community Admin");
                } else {

                    tvTitle.setText("From: (Unable to get Username)");
                }

                // Read only for the subcategory image path in setProfilePicture; it stays at its
                // initial value when the key is absent.
                String profileImage = "";
                if (json.has("profile_image_pdb_subcat")) {
                    profileImage = json.getString("profile_image_pdb_subcat");
                }

                // Stays 0 when the key is missing or empty; a present but non-numeric value makes
                // parseInt throw NumberFormatException, which the JSONException catch does not
                // handle. For example, "sub_cat_id":"12" gives 12.
                int commentSubCategoryId = 0;
                if ((json.has("sub_cat_id")) && json.getString("sub_cat_id").length() > 0) {
                    commentSubCategoryId = Integer.parseInt(json.getString("sub_cat_id"));
                }

                /* Load User Profile Pic */
                if ((json.getString("type").equals("admintouser"))) {

                    Picasso
                            .get()
                            .load(R.mipmap.ic_launcher)
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .transform(new CircularTransform())
                            .into(ivUser);

                } else if (json.getString("profile_pic_path").length() > 0) {

                    Picasso
                            .get()
                            .load(json.getString("profile_pic_path"))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .transform(new CircularTransform())
                            .into(ivUser);
                }


                // The user image and both user-profile buttons open the same UserProfileActivity
                // with the sender's user_id and username.
                ivUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", n.user_id);
                        intent.putExtra("username", n.username);
                        getContext().startActivity(intent);
                    }
                });

                bUserProfileStandalone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", n.user_id);
                        intent.putExtra("username", n.username);
                        getContext().startActivity(intent);
                    }
                });

                bUserProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", n.user_id);
                        intent.putExtra("username", n.username);
                        getContext().startActivity(intent);
                    }
                });

                // Request code REQUEST_VOTE is shared by both profile buttons; this fragment does not
                // handle any result for it.
                bProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Hands the notification's attached profile to PortraitActivity under the
                        // "profileObj" key.
                        Intent intent = new Intent(getActivity(), PortraitActivity.class);
                        intent.putExtra("profileObj", n.profile);
                        startActivityForResult(intent, Constants.REQUEST_VOTE);
                    }
                });

                bProfileStandalone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getActivity(), PortraitActivity.class);
                        intent.putExtra("profileObj", n.profile);
                        startActivityForResult(intent, Constants.REQUEST_VOTE);
                    }
                });

                // The type decides the layout; any type not listed falls to default, which hides
                // the profile image and the profile button row.
                switch (json.getString("type")) {

                    case "pictureapproval":

                        ivType.setImageResource(R.drawable.ic_image);

                        // pictureapproval is the only type that shows both the profile button row
                        // and the standalone profile button.
                        setProfilePicture(ivProfile, json.getString("profile_id"), profileImage, commentSubCategoryId);

                        /* Make Visible Buttons */
                        llProfileButtons.setVisibility(View.VISIBLE);
                        bProfileStandalone.setVisibility(View.VISIBLE);

                        break;

                    // A rejected picture shows only the type icon; no profile image and no buttons
                    // are made visible.
                    case "picturenotapproval":

                        ivType.setImageResource(R.drawable.ic_image);
                        ivProfile.setVisibility(View.GONE);

                        break;

                    case "usermessage":

                        ivType.setImageResource(R.drawable.ic_message);

                        /* Make Invisible Profile Pic Because Not Needed */
                        ivProfile.setVisibility(View.GONE);

                        /* Make Visible User Profile Button */
                        bUserProfileStandalone.setVisibility(View.VISIBLE);

                        bReply.setVisibility(View.VISIBLE);
                        bReply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    // Builds a separate Notification instead of passing n, copying
                                    // its id, subject and sender and quoting the original text
                                    // under a divider line. For example, a message "hi" becomes
                                    // "\n\n====================\n> hi".
                                    Notification messageToReply = new Notification();
                                    messageToReply.id = SingleNotificationFragment.this.n.id;
                                    messageToReply.notification_message = "\n\n====================\n> " + json.getString("message");
                                    messageToReply.notification_subject = SingleNotificationFragment.this.n.notification_subject;
                                    messageToReply.user_id = SingleNotificationFragment.this.n.user_id;
                                    messageToReply.username = SingleNotificationFragment.this.n.username;

                                    // This fragment is passed as the OnDirectMessageListener, so a
                                    // sent message ends in onMessageSent below.
                                    DirectMessageDialog dmd = new DirectMessageDialog(getActivity(), messageToReply, SingleNotificationFragment.this);
                                    dmd.show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    // Vote notifications show the profile image and profile buttons but offer
                    // neither reply nor upvote.
                    case "commentupvote":

                        /* Set Notification Type Icon */
                        ivType.setImageResource(R.drawable.ic_face_smile);

                        setProfilePicture(ivProfile, json.getString("profile_id"), profileImage, commentSubCategoryId);

                        /* Make Visible Buttons */
                        llProfileButtons.setVisibility(View.VISIBLE);

                        break;

                    case "commentdownvote":

                        /* Set Notification Type Icon */
                        ivType.setImageResource(R.drawable.ic_face_frown);

                        setProfilePicture(ivProfile, json.getString("profile_id"), profileImage, commentSubCategoryId);

                        /* Make Visible Buttons */
                        llProfileButtons.setVisibility(View.VISIBLE);

                        break;

                    /* Comment Replies & Tagged Profiles */
                    case "pagecomment":
                    // Three types share one branch; only the icon differs, with pagecomment
                    // getting the comment icon and the other two the reply icon.
                    case "commentreply":
                    case "taggedprofile":

                        if (json.getString("type").equals("pagecomment")) {

                            ivType.setImageResource(R.drawable.ic_comment);
                        } else {

                            ivType.setImageResource(R.drawable.ic_reply);
                        }

                        /* Make Visible Profile Buttons Because Need Attached Profile */
                        llProfileButtons.setVisibility(View.VISIBLE);

                        // The upvote button is made visible only when up_vote_id is 0; the
                        // listener is attached in every case.
                        if (n.up_vote_id == 0) {

                            bUpvote.setVisibility(View.VISIBLE);
                        }

                        /* Upvote The Comment On Click */
                        bUpvote.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                /* Make Invisible Upvote Button */
                                bUpvote.setVisibility(View.GONE);
                                upVoteComment();
                            }
                        });

                        bReply.setVisibility(View.VISIBLE);
                        bReply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    // The Comment is built from ids in the notification JSON; if
                                    // any of these keys is missing, getInt throws, the exception
                                    // is printed, and the dialog is not opened.
                                    Comment c = new Comment();
                                    c.profile_id = json.getInt("profile_id");
                                    c.parent_id = json.getInt("parent_comment_id");
                                    c.id = json.getInt("comment_id");
                                    c.comment = json.getString("comment");
                                    // This fragment is the OnCommentDialogListener, so a posted
                                    // reply ends in onCommentAdded below.
                                    CommentDialog cd = new CommentDialog(getContext(), c, SingleNotificationFragment.this, false);
                                    cd.show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        setProfilePicture(ivProfile, json.getString("profile_id"), profileImage, commentSubCategoryId);
                        break;

                    // The admin case needs no user image here because the launcher icon was
                    // already loaded into ivUser above.
                    case "admintouser":

                        ivType.setImageResource(R.drawable.ic_message);
                        ivProfile.setVisibility(View.GONE);
                        break;

                    // favoriteuser shows only the standalone button to the sender's profile.
                    case "favoriteuser":

                        ivType.setImageResource(R.drawable.ic_heart);

                        /* Make Visible User Button */
                        bUserProfileStandalone.setVisibility(View.VISIBLE);
                        break;

                    default:

                        ivType.setImageResource(R.drawable.ic_face_neutral);
                        ivProfile.setVisibility(View.GONE);
                        llProfileButtons.setVisibility(View.GONE);
                        break;
                }

            } else {

                if (getActivity() != null) {
                    tvTitle.setText("Notification");
                    Toast.makeText(
                            getActivity(),
                            "Problem loading this notification!  You might want to try viewing it on the website.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            // A non-empty subject is preferred; otherwise "short_message" is shown, and a missing
            // key throws and ends setup.
            if ((n.notification_subject != null) && (n.notification_subject.length() > 0)) {

                String title = "Subject: " + n.notification_subject;
                tvMessageTop.setText(title);
                tvMessageTop.setVisibility(View.VISIBLE);

            } else {

                tvMessageTop.setText(json.getString("short_message"));
                tvMessageTop.setVisibility(View.VISIBLE);
            }

            // The body is chosen in order: "message", then "reply_to_comment" (used only when
            // "comment" is also present), then "comment" alone, otherwise the body view is hidden.
            if (json.has("message")) {

                tvMessageBody.setText(json.getString("message"));
                tvMessageBody.setVisibility(View.VISIBLE);

            } else if (json.has("reply_to_comment")) {

                if (getActivity() != null) {

                    if (json.has("comment")) {

                        // For commentreply and taggedprofile, the logged-in user's earlier comment
                        // is quoted first, giving "---> <me> said: \n<reply_to_comment>\n\n\n--->
                        // <sender> said:\n<comment>"; a pagecomment shows only the sender part.
                        tvMessageBody.setText(
                                ((json.getString("type").equals("pagecomment")) ? "" : "---> " + PrefsActivity.getLoggedInUserName(getActivity()) + " said: \n" + json.getString("reply_to_comment") + "\n\n\n") +
                                        "---> " + n.username + " said:\n" + json.getString("comment")
                        );

                        tvMessageBody.setVisibility(View.VISIBLE);
                    }
                }

            } else if (json.has("comment")) {

                tvMessageBody.setText(json.getString("comment"));
                tvMessageBody.setVisibility(View.VISIBLE);

            } else {
                tvMessageBody.setText("");
                tvMessageBody.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the catch, so the progress layout is hidden even when a JSON key was missing,
        // but not when any other exception escapes.
        pDialog.setVisibility(View.GONE);
    }


    /**
     * Loads The Profile Picture Into The Given View,
     * Using The Subcategory Image For Subcategory 4065
     */
    private void setProfilePicture(ImageView imageView, String profileId, String profileImage, int commentSubCategoryId) {

        // Chooses the image source: a comment in the subcategory that matches
        // Constants.PDB_SUB_CAT_ID loads the image given in the JSON, and any other comment loads
        // a remote image built from the profile id with a .png suffix.
        if (commentSubCategoryId == Constants.PDB_SUB_CAT_ID) {

            /* Load Subcategory Image */
            Picasso
                    .get()
                    .load(profileImage)
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .into(imageView);

        } else {

            /* Load Profile Image By Profile Id */
            Picasso
                    .get()
                    .load("https://www.profiles.example/profile_images/" + profileId + ".png")
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .into(imageView);
        }
    }


    /**
     * Retrieves The Notification From The Activity's Extras
     */
    private void getExtras() {

        /* Check If Any Extras */
        intent = new Intent();
        // When the activity intent has no extras, n keeps its previous value and is not assigned.
        if (getActivity().getIntent().getExtras() != null) {
            n = (Notification) getActivity().getIntent().getSerializableExtra("key_notify_single");
        }
    }


    @Override
    public void onCommentAdded(Comment c) {

        // The activity check covers a dialog result that arrives after this fragment has been
        // detached.
        if (getActivity() != null) {
            Snackbar
                    .make(
                            getActivity().findViewById(R.id.llSingleNotifyContainer),
                            "Replied Back Successfully",
                            Snackbar.LENGTH_SHORT
                    )
                    .show();
        }
    }


    /**
     * The initiated flag is not read; every sent message shows the same confirmation.
     */
    @Override
    public void onMessageSent(boolean initiated) {

        if (getActivity() != null) {
            Snackbar
                    .make(
                            getActivity().findViewById(R.id.llSingleNotifyContainer),
                            "Replied Back Successfully",
                            Snackbar.LENGTH_SHORT
                    )
                    .show();
        }
    }


    /**
     * Up-votes Comment On Notifications On Click
     */
    private void upVoteComment() {

        // Sends a vote value of 1 for the comment identified by n.content_id on behalf of the
        // logged-in user. A successful response shows a snackbar, an error response goes to
        // ErrorUtils.handleError, and a network failure goes to handleFailure with no progress
        // view, because no progress indicator is shown for this request.
        RestClient.get(getContext())
                .setCommentVote(
                        n.content_id,
                        PrefsActivity.getLoggedInUserId(getContext()),
                        1
                ).enqueue(new Callback<Comment>() {

            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {

                if ( response.isSuccessful() ) {

                    if (getActivity() != null) {

                        Snackbar
                                .make(getActivity().findViewById(R.id.llSingleNotifyContainer), "Upvoted Successfully", Snackbar.LENGTH_SHORT)
                                .show();
                    }

                } else {
                    ErrorUtils.handleError(response, getContext(), TAG);
                }
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {

                ErrorUtils.handleFailure(t, getContext(), null, TAG);
            }
        });
    }

	
	/**
	 * Both callbacks are part of OnCommentDialogListener and are left empty because this screen
	 * reacts only to an added comment.
	 */
	@Override
	public void onCommentChange(String comment) {}

	@Override
	public void onCommentPinStateChanged(int profileId) {}
}
