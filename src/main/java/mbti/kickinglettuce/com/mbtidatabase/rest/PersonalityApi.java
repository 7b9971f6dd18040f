/*
 * Declares the app's REST endpoints for Retrofit. Each method maps to a path resolved against
 * RestClient's base URL: @Path values are substituted into the path, @Query values are appended to
 * the URL, and @Field values form a form-encoded body, which requires @FormUrlEncoded. RestClient
 * builds the implementation, and its interceptor appends session query parameters (user id, name,
 * device, version, SDK, token) to every request not aimed at the tools host. Return types are
 * decoded from response bodies by Gson. Each method returns an unexecuted Call that the caller
 * must execute or enqueue.
 */
package mbti.kickinglettuce.com.mbtidatabase.rest;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiTypeMatch;
import mbti.kickinglettuce.com.mbtidatabase.model.NotificationResponse;
import mbti.kickinglettuce.com.mbtidatabase.model.PurchaseResult;
import mbti.kickinglettuce.com.mbtidatabase.model.StartupConfiguration;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.model.Trending;
import mbti.kickinglettuce.com.mbtidatabase.model.User;
import mbti.kickinglettuce.com.mbtidatabase.model.UserProfile;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PersonalityApi {

    @GET("categories")
    Call<List<Category>> getCategories();

    /**
     * The template puts "profile_user_id=" literally inside the path segment. For (7, 12) the
     * request is "userinfo/profile_user_id=7?profile_user_id=12" plus the session parameters, so
     * the second int travels under the same name as a query parameter.
     */
    @GET("userinfo/profile_user_id={profile_user_id}")
    Call<User> getUserInfo (
            @Path("profile_user_id") int profile_user_id,
            @Query("profile_user_id") int target_user_id );

    /**
     * This method and the next three each POST to "userinfo" with user_id plus one int field. They
     * differ only in which field name is sent.
     */
    @FormUrlEncoded
    @POST("userinfo")
    Call<User> setPDBStatus (
            @Field("user_id") int user_id,
            @Field("pdb_page_status") int pdb_page_status );

    @FormUrlEncoded
    @POST("userinfo")
    Call<User> setPDBSubcategoryVoting (
            @Field("user_id") int user_id,
            @Field("pdb_allow_voting") int pdb_allow_voting );

    @FormUrlEncoded
    @POST("userinfo")
    Call<User> setPDBSubcategoryVisibility (
            @Field("user_id") int user_id,
            @Field("pdb_public_access") int pdb_public_access );

    @FormUrlEncoded
    @POST("userinfo")
    Call<User> setPDBSubcategoryContributors (
            @Field("user_id") int user_id,
            @Field("pdb_comment_access") int pdb_comment_access );

    @FormUrlEncoded
    @POST("userinfo")
    Call<User> setUserInfo (
            @Field("user_id") int user_id,
            @Field("hometown") String hometown,
            @Field("bio") String bio,
            @Field("enneatype") String enneatype,
            @Field("discord_tag") String discord_tag);

    @GET("categories/{id}/subcategories/description")
    Call<List<SubCategory>> getSubcategories (@Path("id") int cat_id);

    @GET("subcategories/{id}/description")
    Call<List<MbtiProfile>> getProfiles (@Path("id") int sub_cat_id,
                                         @Query("list_type") String default_or_top,
                                         @Query("type_filter") String letter_filter);

    /**
     * Mixes placement: list_type and cat_id go in the form body, while type_filter is appended to
     * the URL as a query parameter.
     */
    @FormUrlEncoded
    @POST("top_profiles")
    Call<List<MbtiProfile>> getTopProfiles (@Field("list_type") String list_type,
                                            @Field("cat_id") int cat_id,
                                            @Query("type_filter") String letter_filter);

    /**
     * Both values become path segments, and Retrofit URL-encodes the system string.
     */
    @GET("mbti_profile/breakdown/{id}/{system}")
    Call<List<MbtiProfile>> getProfileBreakdown (@Path("id") int profile_id,
                                                 @Path("system") String system);

    @GET("mbti_profile/stats/{id}")
    Call<List<MbtiTypeMatch>> getProfileBreakdownStats(@Path("id") int profile_id);

    @GET("mbti_profile/single/{id}")
    Call<MbtiProfile> getSingleProfile(@Path("id") int id);

    /**
     * The body is decoded by the Gson converter into a String rather than a model object.
     */
    @GET("mbti_profile/{id}")
    Call<String> getProfile (@Path("id") int profile_id);

    /**
     * This and the next three update endpoints take the target id, new text and acting user_id,
     * and return a Boolean decoded from the body.
     */
    @POST("updatesubcat/")
    @FormUrlEncoded
    Call<Boolean> updateSubcategory (@Field("id") int sub_cat_id,
                                     @Field("subcategory") String subcategory,
                                     @Field("user_id") int user_id);

    @POST("updatesubcatgroup/")
    @FormUrlEncoded
    Call<Boolean> updateSubcategoryGrouping (@Field("id") int sub_cat_id,
                                             @Field("grouping") String grouping,
                                             @Field("user_id") int user_id);

    @POST("updateprofile/")
    @FormUrlEncoded
    Call<Boolean> updateProfile (@Field("id") int profile_id,
                                 @Field("mbti_profile") String profile,
                                 @Field("user_id") int user_id);

    @POST("updateprofilewiki/")
    @FormUrlEncoded
    Call<Boolean> updateWiki (@Field("id") int profile_id,
                              @Field("wiki_description") String wiki_description,
                              @Field("user_id") int user_id);

    /**
     * The Integer result is whatever number the response body holds.
     */
    @POST("mbti_profile")
    @FormUrlEncoded
    Call<Integer> setProfile(@Field("profile") String profile,
                             @Field("wiki") String wiki,
                             @Field("user_id") int user_id,
                             @Field("sub_cat_id") int sub_cat_id);

    /**
     * The four char values are sent as separate form fields, each omitted if null.
     */
    @POST("subcategories")
    @FormUrlEncoded
    Call<Integer> setSubcategory(@Field("subcategory") String subcategory,
                             @Field("char1") String char1,
                             @Field("char2") String char2,
                             @Field("char3") String char3,
                             @Field("char4") String char4,
                             @Field("cat_id") int cat_id,
                             @Field("group_name") String group_name,
                             @Field("user_id") int user_id);

    @GET("comments/{profile_id}")
    Call<List<Comment>> getComments (@Path("profile_id") int profile_id,
                                     @Query("sort") String sort);

    @GET("comments_user/{user_id}")
    Call<List<Comment>> getUserThreads (@Path("user_id") int user_id);

    @GET("comment_replies/{parent_id}")
    Call<List<Comment>> getCommentReplies (@Path("parent_id") int parent_id);

    /**
     * Primitive int fields are always sent, so reply_comment_id and parent_id need some value even
     * when the comment is not a reply.
     */
    @POST("comments/")
    @FormUrlEncoded
    Call<Comment> setComment (@Field("user_id") int user_id,
                              @Field("profile_id") int profile_id,
                              @Field("comment") String comment,
                              @Field("reply_comment_id") int reply_comment_id,
                              @Field("parent_id") int parent_id);

    @POST("votecomment/")
    @FormUrlEncoded
    Call<Comment> setCommentVote(@Field("comment_id") int comment_id,
                                 @Field("user_id") int user_id,
                                 @Field("vote_type") int vote_type);

    @POST("updatecomment/")
    @FormUrlEncoded
    Call<Boolean> updateComment(@Field("id") int comment_id,
                                @Field("comment") String comment,
                                @Field("user_id") int user_id);

    @POST("flagcomment/")
    @FormUrlEncoded
    Call<Boolean> setFlaggedComment(@Field("comment_id") int comment_id,
                                    @Field("user_id") int user_id);

    @POST("deletecomment/")
    @FormUrlEncoded
    Call<Boolean> deleteComment(@Field("id") int comment_id,
                                @Field("user_id") int user_id);

    @POST("pin_comment/")
    @FormUrlEncoded
    Call<Boolean> setCommentPinState (@Field("comment_id") int comment_id,
                                      @Field("pin_state") String pin_state);

    @POST("move_comment/")
    @FormUrlEncoded
    Call<Boolean> moveComment (@Field("comment_id") int comment_id,
                              @Field("comment_type") String comment_type);

    /**
     * Takes the same five fields as setUserProfile. The two differ only in the path they post to.
     */
    @FormUrlEncoded
    @POST("userprofile_enneagram")
    Call<UserProfile> setEnneagramVote(@Field("id") int id,
                                       @Field("profile_id") int profile_id,
                                       @Field("profile_name") String profile_name,
                                       @Field("value") String value,
                                       @Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("userprofile")
    Call<UserProfile> setUserProfile(@Field("id") int id,
                                     @Field("profile_id") int profile_id,
                                     @Field("profile_name") String profile_name,
                                     @Field("value") String value,
                                     @Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("user_watching")
    Call<Boolean> setUserWatching(@Field("user_id") int user_id,
                                  @Field("profile_id") int profile_id);

    /**
     * The two ints are always in the query, while null list_type or type_filter strings are
     * dropped.
     */
    @GET("user_watching")
    Call<List<MbtiProfile>> getUserWatching(@Query("target_user_id") int target_user_id,
                                            @Query("list_type") String list_type,
                                            @Query("cat_id_filter") int cat_id,
                                            @Query("type_filter") String type_filter);

    @POST("pin_profile/")
    @FormUrlEncoded
    Call<Integer> pinProfile (@Field("profile_id") int profile_id,
                              @Field("clear_pin") int clear_pin);

    /**
     * Posts to a different path than setIgnoreUser with the same fields, and decodes the reply as
     * a String instead of a Boolean.
     */
    @FormUrlEncoded
    @POST("ignore_user/")
    Call<String> setIgnoreUserToggle(@Field("user_id") int user_id,
                                        @Field("ignore_user_id") int ignore_user_id);

    @FormUrlEncoded
    @POST("ignore_user/ADD/")
    Call<Boolean> setIgnoreUser(@Field("user_id") int user_id,
                                    @Field("ignore_user_id") int ignore_user_id);

    /**
     * The type string selects the path segment after "gcm/".
     */
    @FormUrlEncoded
    @POST("gcm/{type}")
    Call<Boolean> setGCM (@Path("type") String type,
                          @Field("user_id") int user_id,
                          @Field("reg_id") String reg_id );

    /**
     * vercode goes in the form body, while the interceptor also appends the version code as the
     * "version" query parameter.
     */
    @FormUrlEncoded
    @POST("app")
    Call<StartupConfiguration> getAppStatus (@Field("vercode") int vercode,
                                             @Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("notifications/")
    Call<Boolean> sendDirectMessage(@Field("user_id") int user_id,
                                    @Field("messageto") int targetUserId,
                                    @Field("messagesubject") String title,
                                    @Field("messagebody") String body,
                                    @Field("reply_id") int replyId);

    @FormUrlEncoded
    @POST("notifications/undo")
    Call<Boolean> undoNotification(@Field("user_id") int user_id,
                                   @Field("target_user_id") int targetUserId,
                                   @Field("messageto") int messageTo,
                                   @Field("create_date") String create_date,
                                   @Field("notification_status") int status,
                                   @Field("messagesubject") String title,
                                   @Field("messagebody") String body);

    @GET("notifications/user/{user_id}")
    Call<NotificationResponse> getNotifications(@Path("user_id") int user_id);

    /**
     * Despite the plural field name, a single int is sent.
     */
    @FormUrlEncoded
    @POST("notifications/delete")
    Call<Boolean> deleteNotification(@Field("ids") int ids);

    /**
     * No form fields, so the user is identified only by the interceptor's query parameters.
     */
    @POST("notifications/unread")
    Call<Integer> getUnreadNotificationsCount();

    @POST("user_type")
    @FormUrlEncoded
    Call<Boolean> setUserType( @Field("user_id") int user_id,
                               @Field("mbti_type") String mbti_type );

    /**
     * Only the target is sent in the body. The acting user reaches the server through the
     * interceptor's user_id query parameter.
     */
    @POST("favorite_user/")
    @FormUrlEncoded
    Call<Integer> favoriteUser( @Field("target_user_id") int userFavorited );

    @POST("user_report/")
    @FormUrlEncoded
    Call<Boolean> setUserReport( @Field("user_id") int user_id,
                                 @Field("report_type_id") int report_type_id,
                                 @Field("target_type") String target_type,
                                 @Field("target_id") int target_id,
                                 @Field("user_message") String user_message );

    @GET("user_votes_by_profile")
    Call<List<MbtiProfile>> getUserProfileVotes( @Query("target_user_id") int target_user_id );

    @GET("user_added_profiles")
    Call<List<MbtiProfile>> getAddedProfiles( @Query("target_user_id") int target_user_id );

    /**
     * An absolute URL overrides the base URL. Because RestClient's interceptor adds no session
     * parameters for this host, user_id has to be sent explicitly as a form field.
     */
    @FormUrlEncoded
    @POST("https://tools.profile-hub.example/tools/verify_purchase")
    Call<PurchaseResult> verifyPurchase( @Field("encoded_json") String purchase_token,
                                         @Field("user_id") int user_id );

    /**
     * Also targets the tools host, so only the device and token fields identify the caller.
     */
    @FormUrlEncoded
    @POST("https://tools.profile-hub.example/tools/token_auth")
    Call<User> getUserLogin( @Field("device") String device,
                             @Field("token") String token);

    /**
     * ErrorUtils calls this with type "FAILURE" or "ERROR" and the caller's log tag.
     */
    @FormUrlEncoded
    @POST("error_handling")
    Call<Boolean> sendErrorsToServer( @Field("message") String message,
                                      @Field("tag") String tag,
                                      @Field("type") String type);

    @FormUrlEncoded
    @POST("trending")
    Call<Trending> getTrending(@Field("user_id") int user_id,
                               @Field("selectionType") int selection_type );

    /**
     * Declared identically to getSearch: same path, same fields, same result type.
     */
    @FormUrlEncoded
    @POST("search/options")
    Call<List<MbtiProfile>> getCustomSearch(@Field("query") String query,
                                            @Field("user_id") int user_id );

    @FormUrlEncoded
    @POST("search/options")
    Call<List<MbtiProfile>> getSearch(@Field("query") String query,
                                            @Field("user_id") int user_id );

    @FormUrlEncoded
    @POST("user/search")
    Call<List<User>> getUsers(@Field("query") String query,
                              @Field("target_user_id") int target_user_id);

    /**
     * A POST form to "user" carrying the id and the new username.
     */
    @POST( "user" )
    @FormUrlEncoded
    Call<Boolean> setUsername(@Field("id") int id,
                           @Field("username") String username);
}
