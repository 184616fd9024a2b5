package co.midalor.sdk.internal.plugin;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.core.RaveContactImpl;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * doInBackground runs off the main thread. onPostExecute hands the result, or the stored
 * exception, to the listener on the main thread.
 */
public class GetGoogleContactsTask extends AsyncTask<Void, Void, ArrayList<RaveContact>> {

    public static final String TAG = "GetGoogleContactsTask";
    
    public static final String CONTACTS_READONLY_SCOPE = "https://www.googleapis.com/auth/contacts.readonly";
    /** the API endpoint containing contact data */
    public static final String PEOPLE_CONNECTIONS_API = "https://people.googleapis.com/v1/people/me/connections";

    private final Context mContext;
    private final Account mAccount;
    private final OkHttpClient mClient;
    private RaveException mException;
    private final RaveContactsManager.RaveContactsListener mListener;
    
    public GetGoogleContactsTask(Context context, Account account, RaveContactsManager.RaveContactsListener listener){
        mContext = context;
        mAccount = account;
        mListener = listener;
        
       mClient = new OkHttpClient();
        
    }

    @Override
    protected ArrayList<RaveContact> doInBackground(Void... params) {
        String accessToken;

        try {
            // This is a blocking call, so it must stay in doInBackground. The scope is passed with
            // the "oauth2:" prefix.
            accessToken = GoogleAuthUtil.getToken(mContext, mAccount, "oauth2:" + CONTACTS_READONLY_SCOPE);
            // set the auth header and URL parameters
            final String bearer = "Bearer " + accessToken;
            // personFields limits the response to the names, photos and metadata that
            // parseConnection reads.
            final Request request = new Request.Builder()
                    .url(PEOPLE_CONNECTIONS_API + "?personFields=names,photos,metadata")
                    .header("Authorization", bearer)
                    .build();
            // execute the actual GET request
            final Response response = mClient.newCall(request).execute();
            // The body is parsed whatever the HTTP status. A JSON error body without "connections"
            // gives an empty list rather than an exception.
            final String content = response.body().string();

            // parse the raw string into a JSON object for easy reading
            final JSONObject json = new JSONObject(content);

            return parseContacts(json);
            
        } catch (GoogleAuthException e) {
            mException = new RaveException("Error authenticating with google", e);
        } catch (IOException e) {
            mException = new RaveException("Error fetching google contacts", e);
        } catch (JSONException e) {
            mException = new RaveException("Error parsing google contacts", e);
        }
        // Reached only on failure. The listener then gets null contacts with mException set, and
        // on success mException stays null.
        return null;
    }
    
    @Override
    protected void onPostExecute(ArrayList<RaveContact> contacts){
        mListener.onComplete(contacts, mException);
    }
    
    protected  ArrayList<RaveContact> parseContacts(final JSONObject json) {
        final ArrayList<RaveContact> contactsList = new ArrayList<RaveContact>();

        // A missing or non-array "connections" gives an empty list, not null.
        JSONArray connections = json.optJSONArray("connections");
        if (connections != null) {
            for (int i = 0; i < connections.length(); i++) {
                /* each connection is a single contact object containing
                 * profile ID, names, and photos */
                final JSONObject contact = connections.optJSONObject(i);
                RaveContact raveContact = parseConnection(contact);

                contactsList.add(raveContact);
            }
        }

        return contactsList;
    }
    
    /**
     * Extract the useful fields (profile ID, name, and photo URI) from a single
     * contact object
     * @param contact A single contact, containing an ID, a list of names, and
     *                a list of photos
     * @return The extracted information
     */
    protected RaveContact parseConnection(final JSONObject contact) {
        // The profile ID is taken from the "sources" array in the "metadata" field,
        // from the entry whose "type" field is "PROFILE".
        final JSONObject metadata = contact.optJSONObject("metadata");
        final JSONArray names = contact.optJSONArray("names");
        final JSONArray photos = contact.optJSONArray("photos");
        String profileId = null;
        String displayName = null;
        String photoUri = null;

        if (metadata != null) {
            final JSONArray sources = metadata.optJSONArray("sources");
            if (sources != null) {
                for (int i = 0; i < sources.length(); i++) {
                    final JSONObject source = sources.optJSONObject(i);
                    // optString returns "" when "type" is missing, so such sources never match. If
                    // several PROFILE sources exist, the last one wins.
                    if ("PROFILE".equals(source.optString("type"))) {
                        profileId = source.optString("id", null);
                    }
                }
            }
        }

        // The names object is also a list; the display name is taken from the
        // entry whose metadata has the "primary" flag set.
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                final JSONObject name = names.optJSONObject(i);
                final JSONObject nameMetadata = name.optJSONObject("metadata");
                // A missing "primary" counts as false. With no primary name, displayName stays
                // null, and with several, the last wins.
                if (nameMetadata != null && nameMetadata.optBoolean("primary")) {
                    displayName = name.optString("displayName", null);
                }
            }
        }

        // Similar to the names object, the photos is also a list. The "url"
        // field points to the profile photo of the user.
        // Similar rules as names for the "primary" flag apply here.
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                final JSONObject photo = photos.optJSONObject(i);
                final JSONObject photoMetadata = photo.optJSONObject("metadata");
                // Same rule as names: the last primary photo wins, otherwise photoUri stays null.
                if (photoMetadata != null && photoMetadata.optBoolean("primary")) {
                    photoUri = photo.optString("url", null);
                }
            }
        }

        // Any of profileId, displayName and photoUri may be null here.
        return new RaveContactImpl("Google", profileId, displayName, photoUri);
    }
}
