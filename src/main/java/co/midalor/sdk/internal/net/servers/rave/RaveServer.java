/*
 * Builds OkHttp requests for the server named in the SDK settings. The constructor reads the
 * display metrics and the configured server URL once, which fixes the user agent, host, scheme,
 * port, locale and app id for the life of the instance. getRequest first passes the bundle to the
 * base class setup. It then adds fixed headers, optional session headers, the URL from getUrl, and
 * a body. Image actions whose file exists get a multipart form; otherwise the request entity is
 * sent as JSON when the method allows a body. Any failure while building is wrapped in a
 * RuntimeException.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

public class RaveServer extends AbsServer {

    private static final String TAG = "RaveServer";

    /**
     * Filled in order with the SDK version, OS release, density (a float, formatted through %s),
     * model, manufacturer, and width and height in pixels as integers.
     */
    private static final String USER_AGENT_PATTERN = "MidaLor/%s;Android/%s;Density/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d";
    /**
     * Sent unchanged as the Rave-FB-GA header on every request.
     */
    private static final String FB_GA_VERSION = "2.0";

    private final String mHost;
    private final String mVersion;
    private final String mScheme;
    /**
     * Holds -1 when the configured URL names no port, as URL.getPort reports; getUrl then leaves
     * OkHttp's default port for the scheme.
     */
    private final int mPort;
    private final String mUserAgent;
    private final String raveAppId;
    private final Locale mLocale;

    /**
     * Initializes the Rave Server instance.
     *
     * @param context
     *            Android Context object
     */
    public RaveServer(Context context) {
        // Gathering information about current device and building a user agent string. This value
        // will be included in all future http headers.

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        currentDisplay.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int rotation = currentDisplay.getRotation();
        // Reports the size in the display's natural orientation. A 1080x1920 portrait screen
        // turned a quarter turn has widthPixels 1920, but the swap restores ScreenWidth/1080 and
        // ScreenHeight/1920.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            width = dm.heightPixels;
            height = dm.widthPixels;
        }
        // Locale.US keeps the density's decimal point the same on every device language. Replacing
        // spaces keeps each value a single token, so a model named "A B" becomes Device/A_B.
        mUserAgent = String.format(Locale.US, USER_AGENT_PATTERN, "4.2.6", Build.VERSION.RELEASE, dm.density, Build.MODEL, Build.MANUFACTURER, width,
                height).replace(' ', '_');
        RaveLog.d(TAG, "User Agent:" + mUserAgent);
        // Detecting base url
        String serverUrl = RaveSettings.get(RaveSettings.General.ServerURL);
        URL url = null;
        try {
            url = new URL(serverUrl);
        } catch (MalformedURLException e) {
            // A malformed URL fails construction, so a built instance always has a parsed host and
            // scheme.
            throw new RuntimeException("RaveServerURL [" + serverUrl + "] malformed");
        }
        mHost = url.getHost();
        // The API version is fixed here and becomes the first path segment in getUrl.
        mVersion = "v5";
        mScheme = url.getProtocol();
        mPort = url.getPort();

        // Captured once, so later changes to the default locale do not reach the Accept-Language
        // header.
        mLocale = Locale.getDefault();

        raveAppId = RaveSettings.get(RaveSettings.General.ApplicationID);
    }

    /**
     * Registers this server's JSON mix-ins on pObjMapper, the mapper getRequest uses to serialize
     * the request entity.
     */
    protected void initJsonMixInRegistry() {
        RaveJsonMixInRegistry.instance().configure(pObjMapper);
    }

    /**
     * Joins the parts with '/' and skips null or empty ones: ("v5", "users", null) gives
     * "v5/users", and ("v5", "", "me") gives "v5/me".
     */
    private String getPath(String root, String path1, String path2) {
        StringBuilder builder = new StringBuilder();
        builder.append(root);
        if (!TextUtils.isEmpty(path1)) {
            builder.append('/').append(path1);
        }
        if (!TextUtils.isEmpty(path2)) {
            builder.append('/').append(path2);
        }
        return builder.toString();
    }

    /**
     * addPathSegments splits the joined path on '/' into separate segments, and the action's query
     * parameters become the query string.
     */
    protected String getUrl(String path, IAction<?> action) throws URISyntaxException {
        // Building url
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder() //
            .scheme(mScheme).host(mHost).addPathSegments(getPath(mVersion, path, action.getPath())).query(action.getQueryParams());

        // A port is set only when the settings URL gave one explicitly.
        if (mPort != -1) {
            urlBuilder.port(mPort);
        }
        return urlBuilder.build().toString();
    }

    public Request getRequest(Bundle bundle) {
        super.setupInitData(bundle);
        Calendar calendar = Calendar.getInstance();
        // Whole seconds since the epoch, cast to int for the Timestamp header.
        int time = (int)(calendar.getTimeInMillis() / 1000);

        // Creating request object
        Request.Builder requestBuilder = new Request.Builder() //
            .header("Accept-Language", mLocale.toString()) //
            .header("User-Agent", mUserAgent)//
            .header("Rave-App-UUID", raveAppId)//
            .header("Timestamp", Integer.toString(time))//
            .header("Rave-FB-GA", FB_GA_VERSION);

        // Adding SID if present
        String sid = bundle.getString("SID_PARAM");
        // A missing or empty SID sends neither Sid nor Use-Token; the two headers are always added
        // together.
        if (!TextUtils.isEmpty(sid)) {
            RaveLog.d(TAG, "SID present");
            requestBuilder.header("Sid", sid);
            requestBuilder.header("Use-Token", "True");
        }

        try {
            String method = pAction.getMethod().toString();
            String url = getUrl(bundle.getString("API_PATH_PARAM"), pAction);

            requestBuilder.url(url);
            RaveLog.d(TAG, "Request method: " + method);
            RaveLog.d(TAG, "Request url: " + url);

            // An image action becomes a multipart upload only if the file exists. Otherwise the
            // miss is logged and control falls through to the plain body path below.
            if (pAction.getContentType() == AbsNetworkAction.ContentType.IMAGE) {
                AbsActionWithImage actionWithImage = (AbsActionWithImage)pAction;

                String imageUrl = actionWithImage.getImageUrl();
                RaveLog.d(TAG, "imageUrl:" + imageUrl);
                File file = new File(imageUrl);
                if (file.exists()) {
                    RaveLog.d(TAG, "imageUrl:" + imageUrl + " exists");
                    int length = (int)file.length();
                    byte[] fileByteArray = new byte[length];
                    RaveLog.d(TAG, "fileByteArray:" + length);
                    FileInputStream fs = null;
                    try {
                        fs = new FileInputStream(file);
                        // readFully fills exactly length bytes or throws an IOException if the
                        // stream ends early.
                        new DataInputStream(fs).readFully(fileByteArray);
                    } catch (IOException e) {
                        RaveLog.e(TAG, null, e);
                        // Rethrown after logging; the outer catch wraps it, and the finally block
                        // still closes the stream.
                        throw e;
                    } finally {
                        if (fs != null) {
                            fs.close();
                        }
                    }
                    RaveLog.d(TAG, "imageUrl:" + imageUrl + " bytes:" + length);

                    String fileType = "png";

                    int dotIndex = imageUrl.lastIndexOf('.');
                    // The extension is used only when exactly three characters follow the last
                    // dot. "/a/b.jpg" gives "jpg", while "/a/b.jpeg" and "/a/b" keep "png".
                    if (dotIndex != -1 && dotIndex + 4 == imageUrl.length()) {
                        fileType = imageUrl.substring(dotIndex + 1);
                    }

                    RaveLog.d(TAG, "imageUrl:" + imageUrl + " fileType:" + fileType);

                    MediaType mediaType = MediaType.parse("image/" + fileType);
                    // The file bytes go into a form part named "picture", with the full path as
                    // its filename.
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder() //
                        .setType(MultipartBody.FORM) //
                        .addFormDataPart("picture", imageUrl, RequestBody.create(fileByteArray, mediaType));

                    // The entity is serialized, then read back as a JSONObject, so each top-level
                    // field becomes its own text form part.
                    if (pRequestEntity != null) {
                        String string = pObjMapper.writeValueAsString(pRequestEntity);
                        JSONObject object = new JSONObject(string);

                        Iterator<String> it = object.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // getString also returns numbers and booleans as text, so they are
                            // sent as plain strings.
                            String value = object.getString(key);
                            RaveLog.d(TAG, "string entity key:" + key + " value:" + value);
                            // Empty values are left out of the form rather than sent as blank
                            // parts.
                            if (!TextUtils.isEmpty(value)) {
                                multipartBuilder.addFormDataPart(key, value);
                            }
                        }

                        // A plain file path has no authority, so usually no second "picture" part
                        // is added. Uri.parse also takes paths that contain spaces.
                        String authority = Uri.parse(imageUrl).getEncodedAuthority();
                        RaveLog.d(TAG, "string picture value:" + authority);
                        if (!TextUtils.isEmpty(authority)) {
                            multipartBuilder.addFormDataPart("picture", authority);
                        }
                        GGTextUtils.print(TAG, "REQUEST BODY:", string);
                    }

                    // The multipart body takes the place of any JSON body, and the request is
                    // returned early.
                    RequestBody requestBody = multipartBuilder.build();

                    requestBuilder.method(method, requestBody);
                    return requestBuilder.build();
                } else {
                    RaveLog.e(TAG, "No image file found at " + imageUrl);
                }
            }

            RequestBody requestBody = null;
            // Methods that allow a body, such as POST or PUT, carry the entity as JSON. For GET
            // the body stays null, which OkHttp requires.
            if (HttpMethod.permitsRequestBody(method)) {
                String requestBodyString = pObjMapper.writeValueAsString(pRequestEntity);
                GGTextUtils.print(TAG, "REQUEST BODY:", requestBodyString);
                requestBody = RequestBody.create(requestBodyString, RaveServerGateway.JSON);
            }
            requestBuilder.method(method, requestBody);

            return requestBuilder.build();
        } catch (Exception e) {
            RaveLog.e(TAG, "Error performing HTTP request", e);
            throw new RuntimeException(e);
        }
    }

}
