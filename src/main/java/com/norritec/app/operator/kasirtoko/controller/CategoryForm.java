/*
 * Shows a dialog for creating or renaming a product category and posts the name to the server
 * whose base URL is stored in the "serverUrl" app setting. add opens an empty form and edit opens
 * one filled with an existing category; both use the same layout. The save button trims and
 * upper-cases the field, then posts it to category_save or category_update. The onProcess flag,
 * shared by both forms, blocks a second post while one is waiting for its reply. On a reply, any
 * "message" is shown as a toast, and only status "OK" calls the caller's onFinish and closes the
 * dialog, so on any other outcome the form stays open for another try.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Category;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryForm {

    /**
     * Callback for the caller, run only after the server answers with status "OK" and just before
     * the dialog is dismissed, so the caller can refresh its list.
     */
    public interface OnCategory {
        public void onFinish();
    }

    Loading loading;
    Context mContext;
    AppSettings appSettings;
    /**
     * True from the moment a save request is sent until its success or failure callback runs;
     * while set, further save clicks are ignored.
     */
    boolean onProcess = false;

    /**
     * The context is kept for building dialogs, toasts, the loading indicator and the cookie
     * store, so it must be one that can show a dialog.
     */
    public CategoryForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void add(final OnCategory onCategory) {
        // The flag is reset whenever a form opens, so a value left set by an earlier form cannot
        // block this one.
        onProcess = false;
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The dialog is sized to its content rather than filling the screen.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCategoryName = (EditText)dialog.findViewById(R.id.edtCategoryName);
                // The AllCaps filter upper-cases text as it is typed, and the value is upper-cased
                // again before sending.
                edtCategoryName.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
                edtCategoryName.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read on each click, so a changed setting applies without
                        // reopening the form; an empty URL makes the click do nothing.
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            // For example, typed "  snacks " is sent as "SNACKS".
                            String categoryName = edtCategoryName.getText().toString().trim().toUpperCase();
                            // An empty name, or a request that is still waiting, makes the click a
                            // no-op and the dialog stays open.
                            if (!TextUtils.isEmpty(categoryName) && !onProcess) {
                                onProcess = true;
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                params.put("category_name", categoryName);
                                // The setting is joined directly to the path, so it must end with
                                // a slash for the resulting URL to be well formed.
                                myClient.post(serverUrl + "product/category_save/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        // The flag and the spinner are cleared before parsing, so
                                        // every early return below still leaves the form usable.
                                        onProcess = false;
                                        loading.hide();
                                        String resStr = new String(bytes);
                                        JSONObject resJson;
                                        try {
                                            // A body that is not JSON is logged and dropped: no
                                            // toast, and the dialog stays open.
                                            resJson = new JSONObject(resStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        try {
                                            // A reply without "message" skips the toast but still
                                            // goes on to check the status.
                                            String message = resJson.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        } catch (JSONException e) {

                                        }

                                        try {
                                            // Only the exact string "OK" counts as success; a
                                            // missing status or any other value leaves the dialog
                                            // open for correction.
                                            String status = resJson.getString("status");
                                            if (status.equals("OK")) {
                                                onCategory.onFinish();
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {

                                        }

                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        // On a network or HTTP error only the spinner is hidden;
                                        // no message is shown and the user can press save again.
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });
                            }
                        }
                    }
                });

                // Cancel closes the form without sending anything.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        };
        // The layout must contain the edtCategoryName field that the build step looks up.
        builder.title("Tambah Kategori").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_category_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Works like add, but fills the field with the category's current name and also sends its uxid
     * so the server knows which record to rename.
     */
    public void edit(final Category category, final OnCategory onCategory) {
        onProcess = false;
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCategoryName = (EditText)dialog.findViewById(R.id.edtCategoryName);
                edtCategoryName.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
                edtCategoryName.setText(category.getName());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverUrl = appSettings.getString("serverUrl", "");
                        if (!TextUtils.isEmpty(serverUrl)) {
                            String categoryName = edtCategoryName.getText().toString().trim().toUpperCase();
                            if (!TextUtils.isEmpty(categoryName) && !onProcess) {
                                onProcess = true;
                                AsyncHttpClient myClient = new AsyncHttpClient();
                                PersistentCookieStore myCookie = new PersistentCookieStore(mContext);
                                RequestParams params = new RequestParams();
                                // The uxid identifies the record; only the name is taken from the
                                // field.
                                params.put("category_uxid", category.getUxid());
                                params.put("category_name", categoryName);
                                myClient.post(serverUrl + "product/category_update/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        // As in add, the flag and spinner are cleared before any
                                        // early return.
                                        onProcess = false;
                                        loading.hide();
                                        String resStr = new String(bytes);
                                        JSONObject resJson;
                                        try {
                                            resJson = new JSONObject(resStr);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        try {
                                            String message = resJson.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        } catch (JSONException e) {

                                        }

                                        try {
                                            String status = resJson.getString("status");
                                            // Success notifies the caller first and then closes
                                            // the dialog; any other status leaves it open.
                                            if (status.equals("OK")) {
                                                onCategory.onFinish();
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {

                                        }

                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        // A failed update leaves the old name on screen and the
                                        // form open.
                                        onProcess = false;
                                        loading.hide();
                                    }
                                });
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        };
        // Same layout and buttons as add; only the title differs.
        builder.title("Edit Kategori").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.web_category_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
