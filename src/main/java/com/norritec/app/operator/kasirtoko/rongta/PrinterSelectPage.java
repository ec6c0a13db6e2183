/*
 * Shows a dialog listing Bluetooth devices and hands the one the user taps to the caller's
 * OnSelect, then closes. Building the dialog registers one receiver for device-found and
 * discovery-finished broadcasts, starts a fresh adapter and fills it with bonded devices. The
 * positive action starts a discovery scan. Found devices that are not bonded are appended as they
 * arrive, and when the scan ends the bonded list is merged in again, with loadedAddresses keeping
 * a bonded address from being listed twice. Dismissing the dialog cancels any scan and unregisters
 * the receiver.
 */
package com.norritec.app.operator.kasirtoko.rongta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.operator.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class PrinterSelectPage {

	Context mContext;
	private BluetoothAdapter mBtAdapter;
	PrinterItemAdapter printerItemAdapter;
	Loading loading;
	/**
	 * Addresses of bonded devices already added to the current adapter. Cleared each time the
	 * dialog is built, alongside the new adapter.
	 */
	private final Set<String> loadedAddresses = new HashSet<String>();

	public PrinterSelectPage(Context context) {
		mContext = context;
		loading = new Loading(mContext);
	}

	public void open(final OnSelect onSelect) {
		int theme = R.style.Material_App_Dialog_Light;

		Dialog.Builder builder = new SimpleDialog.Builder(theme) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				// Both filters feed the same receiver. It is registered before the adapter check,
				// which is why the no-adapter path below has to unregister it.
				mContext.registerReceiver(mReceiver, filter);

				IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				mContext.registerReceiver(mReceiver, filter1);

				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
				// The dismiss listener is not attached yet at this point, so the receiver is
				// unregistered here directly rather than on dismiss.
				if (mBtAdapter == null) {
					Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
					mContext.unregisterReceiver(mReceiver);
					dialog.dismiss();
					return;
				}

				if (!mBtAdapter.isEnabled()) {
					// enable() only starts switching the adapter on and returns at once; the
					// bonded-device load below does not wait for it.
					mBtAdapter.enable();
				}

				final ListView listView = (ListView) dialog.findViewById(R.id.listView);
				// A new empty adapter per dialog, so a reopened dialog does not show devices from
				// the previous one.
				printerItemAdapter = new PrinterItemAdapter(mContext, R.layout.printer_item_adapter, new LinkedList<PrinterItem>());
				loadedAddresses.clear();
				listView.setAdapter(printerItemAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
						// Reads the item from the adapter by its row position, then passes it to
						// the caller before closing the dialog.
						final PrinterItem printerItem = printerItemAdapter.getItem(position);
						onSelect.onClick(printerItem);
						dialog.dismiss();
					}
				});

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap runs doDiscovery, which restarts any scan already in progress.
						doDiscovery();
					}
				});

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Make sure we're not doing discovery anymore
						if (mBtAdapter != null) {
							// Stops a scan that may still be running after the dialog has closed.
							mBtAdapter.cancelDiscovery();
						}

						// Pairs with the registration made when the dialog was built.
						mContext.unregisterReceiver(mReceiver);
					}
				});

				// Lists bonded devices at once, before any scan is run.
				printerLoad();
			}
		};

		builder.title("Pilih Printer")
				.positiveAction("CARI PRINTER")
				.contentView(R.layout.printer_select_page);

		Dialog dialog = builder.build(mContext);
		dialog.show();
	}

	/**
	 * Appends each bonded device not already listed by it. It runs when the dialog opens
	 * and again after each discovery finishes.
	 */
	private void printerLoad() {
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// Set.add returns false for an address already present, so a device listed in an
				// earlier load is skipped.
				if (!loadedAddresses.add(device.getAddress())) {
					continue;
				}
				PrinterItem printerItem = new PrinterItem();
				printerItem.setName(device.getName());
				printerItem.setAddress(device.getAddress());
				printerItemAdapter.add(printerItem);
			}
		}
	}

	// The BroadcastReceiver that lists discovered devices and
	// reloads the paired devices when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are left out here because printerLoad adds them. These found
				// devices are not recorded in loadedAddresses.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					PrinterItem printerItem = new PrinterItem();
					printerItem.setName(device.getName());
					printerItem.setAddress(device.getAddress());
					printerItemAdapter.add(printerItem);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				loading.hide();
				// Hides the spinner and loads bonded devices again, picking up any paired during
				// the scan.
				printerLoad();
			}
		}
	};

	private void doDiscovery() {
		// The spinner stays up until the discovery-finished broadcast arrives or the start fails.
		loading.show();

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// Cancelling first lets a new scan start from the beginning.
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		if (!mBtAdapter.startDiscovery()) {
			// A failed start sends no discovery-finished broadcast, so the spinner is hidden here
			// instead.
			loading.hide();
		}
	}

	/**
	 * Callback that receives the printer the user tapped.
	 */
	public interface OnSelect {
		void onClick(PrinterItem printerItem);
	}
}
