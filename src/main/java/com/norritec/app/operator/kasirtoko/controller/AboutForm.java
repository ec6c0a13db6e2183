/*
 * Shows an about dialog with two actions: one fetches a tutorial link from a fixed endpoint and
 * opens it in a browser, the other opens a fixed page in the Facebook app or, failing that, in a
 * browser. The dialog is made by a SimpleDialog.Builder whose onBuildDone hook attaches the button
 * listeners, and those listeners call the private methods. Everything runs against the Context
 * passed to the constructor, which both builds the dialog and starts the outside activities.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutForm {
    /**
     * Activities are started from this context without FLAG_ACTIVITY_NEW_TASK, so it is expected
     * to be an Activity.
     */
    Context mContext;
    public AboutForm(Context context) {
        this.mContext = context;
    }

    public void open() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sizes the dialog to its content in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTutorial();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });
            }
        };
        // The neutral slot shows FACEBOOK and the negative slot shows VIDEO TUTORIAL, matching the
        // listeners attached in onBuildDone.
        builder.neutralAction("FACEBOOK");
        builder.negativeAction("VIDEO TUTORIAL");
        builder.contentView(R.layout.web_about_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
    private void getTutorial() {
        // A new indicator per request: it is shown in onStart and hidden in both onSuccess and
        // onFailure, so it is cleared however the request ends.
        final Loading loading = new Loading(mContext);
        AsyncHttpClient myClient = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        RequestParams params = new RequestParams();
        String apiUrl = "http://api.example/portable/app_op_tutorial_link/";
        myClient.get(apiUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Nothing needs resetting on dismissal because this flow keeps no busy flag.
                loading.show(new Loading.OnLoading() {
                    @Override
                    public void onDismiss() {

                    }
                });
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loading.hide();
                String responseStr = new String(response);
                JSONObject object =  null;
                // A body that is not JSON ends the handler quietly and nothing is opened.
                try {
                    object = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // A missing "url" key throws JSONException, which the catch below absorbs, so
                    // nothing is opened.
                    String urlLink = object.getString("url");
                    Uri linkUri = Uri.parse(urlLink.trim());
                    String scheme = linkUri.getScheme();
                    if(scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                        // CATEGORY_BROWSABLE limits the match to activities that accept links from
                        // a browser.
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        mContext.startActivity(browserIntent);
                    }
                }catch (JSONException e) {

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                loading.hide();
            }
        });
    }
    private void openFacebook() {
        String facebookUrl = "https://www.facebook.com/ExampleStorePage/";
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, which
            // leads to the plain web URL below; otherwise versionCode picks between the two app
            // link forms.
            if(mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850){ //newer versions of fb app
                // The page URL is appended as is, not encoded, as the href value.
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }else{ //older versions of fb app
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000001")));
            }
        } catch (PackageManager.NameNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))); //normal web url
        }
    }

}
