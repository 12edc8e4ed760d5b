/*
 * Filters BLE scan results by walking the advertisement's AD structures (a length byte, then a
 * type byte, then the payload). It forwards a device to the scanner's listener only when two
 * checks pass. The first needs a manufacturer-specific structure (type 0xFF) whose bytes at
 * offsets 4 and 5 are 0x54 and 0x50. The second needs a 16-byte service UUID structure that equals
 * TPScanner.serviceUuid.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * ble扫描的回调函数
 */
final class TpScanCallback implements BluetoothAdapter.LeScanCallback {

	private TPScanner scanner;
	
	TpScanCallback(TPScanner scanner) {
		this.scanner = scanner;
	}

	/**
	 * ble扫描时返回此函数 查看里面是否包含TP关键字并且server uuid符合
	 */
	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Without a listener there is nowhere to deliver a match, so the record is not parsed at
		// all.
		if (this.scanner.scanListener == null) {
			return;
		}
		int dataLength = scanRecord.length, index = 0, adlength, adtype;
		boolean containsTp = false, containsGattUuid = false;
		// Both the length byte and the type byte must fit, so the loop needs index + 1 inside the
		// record.
		while (index + 1 < dataLength) {
			adlength = scanRecord[index] & 0xFF;
			adtype = scanRecord[index + 1];
			// if adtype==0 then break
			if (adtype == 0x00) {
				break;
			}
			// judge whether containsTp
			if ((adtype == (byte) 0xFF) && (index + 5 < dataLength)
					&& (scanRecord[index + 4] == 0x54)
					&& (scanRecord[index + 5] == 0x50)) {
				containsTp = true;
			}
			if (adtype == 0x07) {
				// A length of 17 is one type byte plus 16 UUID bytes, so only a structure holding
				// exactly one 128-bit UUID is compared.
				if (adlength == 17 && index + 2 + 16 <= dataLength) {
					boolean containsGattServiceUuid = true;

					for (int i = 0; i < 16; i++) {
						if (TPScanner.serviceUuid[i] != scanRecord[index + 2 + i]) {
							containsGattServiceUuid = false;
							break;
						}
					}
					// the last matching AD structure decides the result
					containsGattUuid = containsGattServiceUuid;
				}
			}
			// The length byte counts type and payload but not itself: a structure of length 17 at
			// index 3 moves the next read to index 21.
			index += adlength + 1;
		}

		if (!containsTp || !containsGattUuid) {
			return;
		}
		this.scanner.scanListener.onReceiveScanDevice(device, rssi, scanRecord);
	}
}
