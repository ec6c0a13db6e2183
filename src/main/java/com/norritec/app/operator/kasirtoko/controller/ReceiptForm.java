package com.norritec.app.operator.kasirtoko.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Cart;
import com.norritec.app.operator.kasirtoko.model.LoginDetail;
import com.norritec.app.operator.kasirtoko.model.Transaction;
import com.norritec.app.operator.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Shows the receipt (struk) of a finished transaction as monospaced text, laid out line by line
 * with the same PrintUtils helpers and 32 columns that MainActivity.transactionShare uses.
 */
public class ReceiptForm {

    Context mContext;
    AppSettings appSettings;
    LoginDetail loginDetail = new LoginDetail();
    int printDigit = 32;

    public ReceiptForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
    }

    public void open(final Transaction transaction, final LinkedList<Cart> cartList, final OnStruk onStruk) {
        final String text = receiptText(transaction, cartList);

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView txtReceipt = (TextView) dialog.findViewById(R.id.txtReceipt);
                txtReceipt.setText(text);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // SHARE hands the receipt to MainActivity.transactionShare, which reads the same
                // stored keys as the exports.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appSettings.saveString("transaction", transaction.getString());
                        JSONArray cartArray = new JSONArray();
                        for (int i = 0; i < cartList.size(); i++) {
                            cartArray.put(cartList.get(i).toJSON());
                        }
                        appSettings.saveString("carts", cartArray.toString());
                        AppMessage appMessage = new AppMessage();
                        appMessage.setType("SHARE");
                        appMessage.setName("TRANSACTION");
                        new AppMessageSender(mContext).send(appMessage);
                    }
                });
                // onClose runs on every dismissal, whatever caused it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onStruk.onClose();
                    }
                });
            }
        };
        builder.positiveAction("TUTUP").negativeAction("SHARE").contentView(R.layout.web_receipt_form);
        builder.build(mContext).show();
    }

    private String receiptText(Transaction transaction, LinkedList<Cart> cartList) {
        String text = "";
        text += PrintUtils.center(loginDetail.getStoreName(), printDigit) + "\n";
        text += PrintUtils.center(loginDetail.getStoreAddress(), printDigit) + "\n";
        text += PrintUtils.center(loginDetail.getStorePhone(), printDigit) + "\n";
        text += PrintUtils.leftRight("NOMOR", transaction.getNumber(), printDigit) + "\n";
        text += PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), printDigit) + "\n";
        if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
            text += PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), printDigit) + "\n";
        }
        if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
            text += PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), printDigit) + "\n";
        }
        text += PrintUtils.center("================================", printDigit) + "\n";

        if (cartList.size() > 0) {
            double transactionAmount = 0;
            for (int i = 0; i < cartList.size(); i++) {
                Cart cart = cartList.get(i);
                String cartNote = "";
                if (!TextUtils.isEmpty(cart.getNote())) {
                    cartNote = " " + cart.getNote();
                }
                String cartDiscount = "";
                if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                    cartDiscount = " " + cart.getDiscountInfo();
                }
                text += cart.getProductName() + cartNote + cartDiscount + "\n";
                if (cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
                    text += PrintUtils.leftRight(StringFunc.toStr(cart.getAmount(), 2) + cart.getProductUnit() + " X " + StringFunc.toStrUSD(cart.getProductSalePrice()), StringFunc.toStrUSD(cart.getSaleValue()), printDigit) + "\n";
                }
                if (cart.getType().equals("BUY") || cart.getType().equals("RBUY")) {
                    text += PrintUtils.leftRight(StringFunc.toStr(cart.getAmount(), 2) + cart.getProductUnit() + " X " + StringFunc.toStrUSD(cart.getProductBasePrice()), StringFunc.toStrUSD(cart.getBaseValue()), printDigit) + "\n";
                }
                transactionAmount = StringFunc.diTambah(transactionAmount, cart.getAmount());
            }
            text += PrintUtils.center("================================", printDigit) + "\n";
            text += PrintUtils.leftRight("ITEM", StringFunc.toStr(transactionAmount, 2), printDigit) + "\n";

            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                text += PrintUtils.leftRight("TOTAL", StringFunc.toStrUSD(transaction.getValue()), printDigit) + "\n";
            } else {
                text += PrintUtils.leftRight("TOTAL", StringFunc.toStrUSD(transaction.getTotal()), printDigit) + "\n";
            }

            if (transaction.getDiscountValue() > 0) {
                if (transaction.getDiscountValue() < 100) {
                    text += PrintUtils.leftRight("DISKON " + StringFunc.toStr(transaction.getDiscountValue()) + "%", StringFunc.toStrUSD(transaction.getDiscountPrice()), printDigit) + "\n";
                } else {
                    text += PrintUtils.leftRight("DISKON", StringFunc.toStrUSD(transaction.getDiscountPrice()), printDigit) + "\n";
                }
            }

            if (transaction.getTaxPercent() > 0) {
                text += PrintUtils.leftRight("PAJAK", StringFunc.toStrUSD(transaction.getTaxValue()), printDigit) + "\n";
            }
            if (transaction.getShippingCost() > 0) {
                text += PrintUtils.leftRight("PENGIRIMAN", StringFunc.toStrUSD(transaction.getShippingCost()), printDigit) + "\n";
            }

            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                text += PrintUtils.center("================================", printDigit) + "\n";
                text += PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toStrUSD(transaction.getTotal()), printDigit) + "\n";
            }

            if ((transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) && transaction.getCashPay() > 0) {
                text += PrintUtils.leftRight("TUNAI", StringFunc.toStrUSD(transaction.getCashPay()), printDigit) + "\n";
                if (transaction.getCashBack() >= 0) {
                    text += PrintUtils.leftRight("KEMBALI", StringFunc.toStrUSD(transaction.getCashBack()), printDigit) + "\n";
                } else {
                    text += PrintUtils.leftRight("KEKURANGAN", StringFunc.toStrUSD(transaction.getCashBack()), printDigit) + "\n";
                }
            }

            text += PrintUtils.center("================================", printDigit) + "\n";
        }
        return text;
    }

    public interface OnStruk {
        void onClose();
    }
}
