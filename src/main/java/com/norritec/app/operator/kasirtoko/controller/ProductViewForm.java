/*
 * Shows a read-only dialog for one product with its image, name, sale price and unit, and reports
 * the user's choice through OnView. BELI calls onBuy with the same product object and TUTUP calls
 * onClose, and each then dismisses the dialog. The image is fetched with Ion from the "images/"
 * path under the stored serverUrl.
 */
package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.koushikdutta.ion.Ion;

public class ProductViewForm {
    Context mContext;
    Loading loading;
    AppSettings appSettings;

    public ProductViewForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final Product product, final OnView onView) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Fonts are read from the app assets each time the dialog is built. BEBAS styles
                // the name and the price, and MWaKomia styles the unit.
                Typeface Jersey = Typeface.createFromAsset(mContext.getAssets(), "Jersey.ttf");
                Typeface OpenSansRegular  = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Regular.ttf");
                Typeface BEBAS  = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface MWaKomia  = Typeface.createFromAsset(mContext.getAssets(), "MWaKomia.ttf");
                Typeface MavenProRegular  = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                String serverUrl = appSettings.getString("serverUrl", "");

                ImageView imageProduct = (ImageView)dialog.findViewById(R.id.imageProduct);
                // With no image name, the ImageView keeps what the layout gives it. Otherwise Ion
                // shows the loading drawable, then the image, or no_image on error. For example,
                // image "a.jpg" loads serverUrl + "images/a.jpg".
                if(!TextUtils.isEmpty(product.getImage())) {
                    Ion.with(imageProduct)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.no_image)
                            .load(serverUrl+"images/"+product.getImage());
                }

                TextView txtProductName = (TextView)dialog.findViewById(R.id.txtProductName);
                txtProductName.setText(product.getName());
                txtProductName.setTypeface(BEBAS);

                TextView txtProductPrice = (TextView)dialog.findViewById(R.id.txtProductPrice);
                txtProductPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));
                txtProductPrice.setTypeface(BEBAS);

                TextView txtProductUnit = (TextView)dialog.findViewById(R.id.txtProductUnit);
                // The unit is prefixed with "/" so it reads after the price, for example "/jasa".
                txtProductUnit.setText("/"+product.getUnit());
                txtProductUnit.setTypeface(MWaKomia);

                // onBuy runs before dismiss, so the callback runs while the dialog is still open.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onView.onBuy(product);
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onView.onClose();
                        dialog.dismiss();
                    }
                });
            }
        };
        // There is no title and no negative action. In this class only the TUTUP button calls
        // onClose.
        builder
                .neutralAction("TUTUP")
                .positiveAction("BELI")
                .contentView(R.layout.product_view_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    public interface OnView {
        void onBuy(Product product);

        void onClose();
    }
}
