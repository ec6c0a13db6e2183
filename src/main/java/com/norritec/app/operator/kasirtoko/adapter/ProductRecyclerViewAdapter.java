/*
 * Feeds a RecyclerView grid from an ArrayList of Product that the caller passes in and this
 * adapter edits in place. add, clear and update change that list and send the matching
 * RecyclerView notification, so only touched cells are rebound where possible. onBindViewHolder
 * fills a reused ViewHolder with name, sale price and an image fetched by Ion from the serverUrl
 * setting. It also wires a tap to the listener given through setOnItemClickListener.
 */
package com.norritec.app.operator.kasirtoko.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.norritec.app.operator.kasirtoko.R;
import com.norritec.app.operator.kasirtoko.model.Product;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.ArrayList;

/**
 * Grid of products for the Etalase, matched by uxid. Each cell shows the product image, name and
 * sale price, and a tap hands the product to OnMyItemClickListener.
 */
public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<Product> productList;
    private OnMyItemClickListener onMyItemClickListener;
    /**
     * Read on each bind for serverUrl, so a changed server address applies to cells bound
     * afterwards.
     */
    AppSettings appSettings;

    public ProductRecyclerViewAdapter(Context context, ArrayList<Product> list) {
        this.mContext = context;
        this.productList = list;
        appSettings = new AppSettings(mContext);
    }

    public void setOnItemClickListener(OnMyItemClickListener onMyItemClickListener) {
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public void add(Product product) {
        productList.add(product);
        // The new entry is last, at index size - 1, so notifyItemInserted adds only that cell
        // instead of rebinding the grid.
        notifyItemInserted(productList.size() - 1);
    }

    public void clear() {
        // The list is the caller's own, so clearing here empties it for the caller too.
        productList.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with the same uxid is replaced, so the cell keeps its position.
     */
    public void update(Product objX) {
        for (int i = 0; i < productList.size(); i++) {
            Product obj = productList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(objX.getUxid())) {
                productList.set(i, objX);
                // Only the changed cell is rebound, and nothing is notified when no uxid matches.
                notifyItemChanged(i);
                break;
            }
        }
    }

    public boolean exists(String uxidX) {
        // Linear scan that stops at the first matching uxid; an empty list gives false.
        boolean flag = false;
        for (int i = 0; i < productList.size(); i++) {
            Product obj = productList.get(i);
            String uxid = obj.getUxid();
            if (uxid.equals(uxidX)) {
                flag = true; break;
            }
        }
        return flag;
    }

    /**
     * Returns the same as getItemCount, which is the count RecyclerView itself asks for.
     */
    public int getCount() {
        return productList.size();
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell layout is fixed here rather than passed in by the caller.
        View view = LayoutInflater.from(mContext).inflate(R.layout.web_product_grid_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Product product = productList.get(position);

        holder.txtName.setText(product.getName());
        holder.txtName.setSelected(true);
        holder.txtPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));

        // Loaded as ProductViewForm loads it: server URL plus "images/" plus the image name. A
        // cell is reused for other products, so a product without an image shows no_image.
        if (!TextUtils.isEmpty(product.getImage())) {
            // The address is serverUrl followed directly by "images/" and the name, so serverUrl
            // needs a trailing separator for the path to join.
            String serverUrl = appSettings.getString("serverUrl", "");
            // The loading drawable shows while the fetch runs, and no_image replaces it if the
            // fetch fails.
            Ion.with(holder.imageProduct)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_image)
                    .load(serverUrl + "images/" + product.getImage());
        } else {
            holder.imageProduct.setImageResource(R.drawable.no_image);
        }

        // A new listener is set on every bind and captures this position's product, so a reused
        // cell reports the product it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyItemClickListener.onItemClick(product);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageProduct;
        TextView txtName;
        TextView txtPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            imageProduct = (ImageView) itemView.findViewById(R.id.imageProduct);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
        }
    }

    /**
     * Receives the Product of the tapped cell.
     */
    public interface OnMyItemClickListener {
        void onItemClick(Product product);
    }
}
