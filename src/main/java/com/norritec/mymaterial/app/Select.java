/*
 * Shows a material dialog filling the screen, with a list backed by a ListViewAdapter. It checks
 * the item matching a given value in advance and returns the tapped item to a callback before the
 * dialog is dismissed. The list is wired in onBuildDone, which runs after the builder has the
 * layout_dialog_select content view, so the R.id.listView lookup depends on that layout.
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.mymaterial.R;
import com.norritec.mymaterial.widget.ListView;

public class Select {
    public interface OnDialogSelect{
        void onSelect(ListViewItem selectedItem);
    }

    Context mContext;
    public Select(Context context){
        mContext = context;
    }

    public void open(ListViewAdapter adapter  , final OnDialogSelect onDialogSelect){
        // Passes " " as the selected value, so an item is checked in advance only if the adapter
        // maps that string to a position.
        open( " " , adapter , onDialogSelect);
    }

    public void open(final String selectedValue , final ListViewAdapter adapter  , final OnDialogSelect onDialogSelect){

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListViewItem listViewItem = adapter.getItem(position);
                        view.setSelected(true);
                        // The callback runs before dismiss and must be non-null, because it is
                        // called without a check.
                        onDialogSelect.onSelect(listViewItem);
                        dialog.dismiss();
                    }
                });

                listView.setAdapter(adapter);


                // Only a non-negative position is checked, so a value the adapter does not know
                // leaves the list with no checked item.
                int selectedPos = adapter.getPositionFromValue(selectedValue);
                if(selectedPos >= 0) {
                    listView.setItemChecked(selectedPos, true);
                }
            }
        };
        builder.contentView(R.layout.layout_dialog_select);
        builder.build(mContext).show();
    }
}
