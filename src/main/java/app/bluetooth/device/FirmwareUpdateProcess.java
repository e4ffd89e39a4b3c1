/*
 * Drives a firmware update of one Bluetooth device. start() picks a firmware source: a vendor
 * image, an addon image, a cached or downloaded package, a profile change or regular firmware from
 * the cloud. The download callbacks hand the package to onFirmwareLoaded, which queues a command
 * that turns on notifications for the update characteristic and then queues a FirmwareWriteAction
 * to send the blocks. Progress is posted to the UI thread through notifyState. The running flag is
 * cleared by stop() and failOperation, and onFirmwareLoaded and the descriptor event test it
 * before going on.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.cloud.ResultCode;
import app.model.Fixture;
import app.model.FirmwareGrade;
import app.model.FirmwarePackage;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

import app.device.Device;
import app.util.BinaryReader;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdateProcess
{
	public final FirmwareGrade firmwareGrade;
	public FirmwarePackage firmwareImage;
	/**
	 * Index of the next block in firmwareImage.blocks, read by consumeNextBlock.
	 */
	public int blockIndex;
	/**
	 * Set by consumeNextBlock; it becomes null once every block has been consumed.
	 */
	public BinaryReader currentBlock;
	public final boolean forceUpgrade;
	public final boolean forceVendorFirmware;
	public TimerTask timeoutTask;
	public Timer timer;
	public NetworkListener pendingConnection;
	public BtDevice device;
	public boolean cancelled;
	/**
	 * The notification-enabling command queued by onFirmwareLoaded; stop() and the no-device path
	 * in start() roll back through it, and it may still be null there.
	 */
	public Command pendingOperation;
	/**
	 * While set, consumeNextBlock leaves the block's first four bytes as they are.
	 */
	public boolean sendingBlocks;
	/**
	 * When true, stop() skips the rollback write.
	 */
	public boolean notificationEnabled;
	public boolean running;
	public int retryCount;
	/** Set when the update is one of a network-wide series. */
	public boolean batchUpdate;

	public final Fixture fixture;

	public FirmwareUpdateProcess(Device device, Fixture fixture, FirmwareGrade grade, boolean forceUpgrade, boolean forceVendor)
	{
		// The cast throws ClassCastException for any Device that is not a BtDevice.
		this.device = (BtDevice) device;
		this.fixture = fixture;
		this.firmwareGrade = grade;
		this.forceUpgrade = forceUpgrade;
		this.forceVendorFirmware = forceVendor;
	}

	public void start()
	{
		Log2.log(this + "start");
		this.running = true;

		// If the stored device has lost its handle, a device with the same address is looked up on
		// the running connector and used instead.
		if (this.device.dev == null && this.device.connector != null &&
			!this.device.connector.stopped)
		{
			BtDevice dev2 = this.device.connector.findDevice(this.device.getAddress2());
			if (dev2 != null)
			{
				this.device = dev2;
			}
		}

		if (this.device.dev != null)
		{
			ResultCode resultCode = ResultCode.ResultFailed;
			CloudConnector.ResponseFormat format = CloudConnector.ResponseFormat.ByteArray;
			notifyState(UpdateState.UpdateDownloading, 0f);
			Domain domain = this.device.connector.domain;
			CloudConnector cloud = domain.cloudConnector;
			FirmwareDownloadCallback query = new FirmwareDownloadCallback(this);
			// Branch order sets priority: the vendor flag wins over forceUpgrade, then comes the
			// cached package, then a profile change, and last the regular firmware request.
			if (this.forceVendorFirmware)
			{
				Fixture fixture = this.device.getFixture();
				if (fixture == null)
				{
					// Without a fixture the callback gets ResultFailed and no data, so the failure
					// takes the same path as a failed download.
					query.onResult(resultCode, null);
				}
				else
				{
					cloud.requestWithChannel("fixture/" + fixture.id + "/vendor_firmware_image",
						"loadVendorFirmware", format, query);
				}
			}
			else if (this.forceUpgrade)
			{
				Fixture fixture = this.device.getFixture();
				if (fixture == null)
				{
					query.onResult(resultCode, null);
				}
				else
				{
					cloud.requestWithChannel("fixture/" + fixture.id + "/addon_firmware_image?currentVersion=" + this.device.getFirmware() +
							"&cpu=" + this.device.getCpuType().ordinal() +
							"&grade=" + this.device.getFirmwareGrade().ordinal() +
							"&address=" + this.device.getAddress2().hexString(),
						"loadAddonFirmware", format, query);
				}
			}
			else if (this.device.firmware >= 3072 && this.fixture == null &&
				(this.firmwareGrade == FirmwareGrade.FirmwareGradeExtendedUpgrade ||
					this.device.getFirmwareGrade() == this.firmwareGrade))
			{
				// A cached package is tried only for device firmware 3072 or higher with no target
				// fixture, where the grade is the extended upgrade or matches the device's own
				// grade.
				FirmwarePackage fw = domain.loadFirmware(this.firmwareGrade);
				boolean reloadFWImage = true;
				if (fw != null)
				{
					if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular)
					{
						// A regular-grade package is reused if its version is at least the
						// fixture's firmware version.
						if (fw.version >= this.device.getFixture().getFirmwareVersion())
						{
							reloadFWImage = false;
							onFirmwareLoaded(fw);
						}
					}
					else if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended)
					{
						int ver = fw.version;
						Fixture fix = this.device.getFixture();
						// The required extended version is the larger of initData's
						// extendedFirmware (0 without initData) and the fixture's. For example, 5
						// and 7 give 7, so a cached package at version 6 is downloaded again.
						int extendedFirmware = domain.initData != null ? domain.initData.optInt("extendedFirmware") : 0;
						if (extendedFirmware < fix.extendedFirmware)
						{
							// use the newer of the two versions
							extendedFirmware = fix.extendedFirmware;
						}

						if (ver >= extendedFirmware)
						{
							reloadFWImage = false;
							onFirmwareLoaded(fw);
						}
					}
				}
				// Any other grade, a missing package or one that is too old leads to a fresh
				// download.
				if (reloadFWImage)
				{
					domain.downloadFirmware(this.firmwareGrade, new FirmwareLoadCallback(this));
				}
			}
			else if (this.fixture != null)
			{
				Fixture fixture = this.device.getFixture();
				// The profile-change path carries both the target fixture id and the device's
				// current fixture id.
				cloud.requestWithChannel("fixture/" + this.fixture.id + "/changeconfig/" + fixture.id + "/" + this.device.firmware +
						"?address=" + this.device.getAddress2().hexString() +
						"&grade=" + this.device.getFirmwareGrade().ordinal() +
						"&cpu=" + this.device.getCpuType().ordinal(),
					"loadProfile", format, query);
			}
			else
			{
				Fixture fixture = this.device.getFixture();
				cloud.requestWithChannel("fixture/" + fixture.id + "/firmware/" + this.device.firmware +
						"?cpu=" + this.device.getCpuType().ordinal() +
						"&currentGrade=" + this.device.getFirmwareGrade().ordinal() +
						"&grade=" + this.firmwareGrade.ordinal() +
						"&address=" + this.device.getAddress2().hexString(),
					"loadFirmware", format, query);
			}
		}
		else
		{
			failOperation(this.pendingOperation);
		}
	}

	/**
	 * Firmware needed for update is loaded
	 */
	public void onFirmwareLoaded(final FirmwarePackage response)
	{
		this.firmwareImage = response;

		notifyState(UpdateState.UpdateConnecting, 0f);

		// The package is stored and "connecting" is reported even after stop(); only then does the
		// method return.
		if (!this.running)
		{
			return;
		}

		Command op = new Command(this.device)
		{
			@Override
			public void start(Command op)
			{
				Log2.log(this + " connect apply");

				// Enabling notifications needs the update characteristic, a live gatt, the local
				// notification switch and a write of the standard Client Characteristic
				// Configuration descriptor (UUID 0x2902).
				op.chr = op.m_device.findCharacteristic(
					BluetoothConnector.UPDATE_CHARACTERISTIC
				);
				boolean ok = false;
				// Holds the device lock while using gatt; rollbackOperation takes the same lock.
				synchronized (op.m_device)
				{
					if (op.chr != null)
					{
						if (op.m_device.gatt != null)
						{
							if (op.m_device.gatt.setCharacteristicNotification(op.chr, true))
							{
								for (BluetoothGattDescriptor d : op.chr.getDescriptors())
								{
									if (d.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb"))
									{
										op.descr = d;
										if (d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) &&
											op.m_device.gatt.writeDescriptor(d))
										{
											ok = true;
										}
										break;
									}
								}
							}
						}
					}
				}
				if (!ok)
				{
					// If any step fails, the command is completed (second argument true) and the
					// whole update fails.
					op.m_device.completeAction(op, true);
					FirmwareUpdateProcess.this.failOperation(op);
				}
			}

			@Override
			public boolean onEvent(Command op, GattEvent event)
			{
				BluetoothGattDescriptor d = op.descr;
				// Only the completed write of this same descriptor is handled. Any other event
				// returns false, so it is not treated as handled here.
				if (d != null && d == event.descriptor &&
					event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic)
				{
					Log2.log(FirmwareUpdateProcess.this + "written descriptor");

					if (FirmwareUpdateProcess.this.running)
					{
						FirmwareUpdateProcess.this.notifyState(UpdateState.UpdateStarting, 0f);
						// The write action takes over the characteristic and tag, and gets its own
						// 20 s timeout.
						Command pendingWrite = new FirmwareWriteAction(
							FirmwareUpdateProcess.this, op.m_device
						);
						pendingWrite.chr = op.chr;
						pendingWrite.tag = op.tag;
						pendingWrite.timeoutMillis = 20000L;
						pendingWrite.m_device.addAction(pendingWrite);
					}

					return true;
				}
				return false;
			}

			@Override public void onTimeout(Command op)
			{
				FirmwareUpdateProcess.this.onTimeout(op);
			}
		};
		this.pendingOperation = op;
		// When this expires, onTimeout leads to failOperation.
		op.timeoutMillis = 20000L;
		this.device.addAction(op);
	}

	public boolean consumeNotifyValue(Command op, GattEvent event, int[] o)
	{
		// Only a value change on op's own characteristic counts. o[0] is then set to -1, or to the
		// 16-bit little-endian value when exactly 2 bytes came in; bytes 0x34, 0x12 give 0x1234 =
		// 4660. If the event does not match, o[0] is left as it was.
		boolean b = event.characteristic == op.chr &&
			event.type == GattEventType.Event_didChangedValueForCharacteristic;

		if (b)
		{
			o[0] = -1;
			byte[] v = event.characteristic.getValue();
			if (v.length == 2)
			{
				o[0] = (v[0] & 0xff) | ((v[1] & 0xff) << 8);
			}
		}

		Log2.log(this + "consumeNotifyValue " + o[0] + " " + b);

		return b;
	}

	/**
	 * Request timed out
	 */
	public void onTimeout(Command op)
	{
		Log2.log(this + "timeout");
		failOperation(op);
	}

	public void failOperation(Command op)
	{
		Log2.log(this + "failed");
		// running is cleared first so that late events stop the flow; then the rollback is written
		// and failure is reported at progress 1.
		this.running = false;
		rollbackOperation(op);
		notifyState(UpdateState.UpdateFailed, 1f);
	}

	public final void rollbackOperation(Command op)
	{
		if (op == null)
		{
			return;
		}
		synchronized (op.m_device)
		{
			if (op.chr != null && op.m_device.dev != null &&
				op.m_device.gatt != null)
			{
				Log2.log(this + "rollback");
				// The single byte 6 is written without a response, so no completion is awaited.
				op.chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				byte[] b = new byte[]{6};
				if (this.device.gatt != null && op.chr.setValue(b))
				{
					this.device.gatt.writeCharacteristic(op.chr);
				}
			}
		}
	}

	/**
	 * Prepares the next firmware block for sending.
	 **/
	public void consumeNextBlock()
	{
		// Until sendingBlocks is set, the block's first 4 bytes are overwritten in place with the
		// CRC32 of bytes 4 to the end, least significant byte first; a CRC of 0x11223344 gives 44
		// 33 22 11.
		if (this.blockIndex < this.firmwareImage.blockCount)
		{
			currentBlock = new BinaryReader(this.firmwareImage.blocks.get(this.blockIndex));
			if (!this.sendingBlocks)
			{
				byte[] o = this.currentBlock.buffer();
				int crc = UiUtils.crc32(0,
					o, 4, this.currentBlock.getLength() - 4);
				for (int i = 0; i < 4; ++i)
				{
					o[i] = (byte) ((crc >> (i * 8)) & 0xff);
				}
			}
		}
		else
		{
			Log2.log(this + "consumeNextBlock: No more blocks to send");
			this.currentBlock = null;
		}
	}

	public final void notifyState(final UpdateState update, final float f)
	{
		// Posted through the domain's UI-thread runner, so device.connector must be set.
		device.connector.domain.casa.runOnUiThread(new UpdateStateTask(this, update, f));
	}

	/**
	 * Stop update
	 */
	public void stop()
	{
		this.running = false;
		this.pendingConnection = null;
		if (!this.notificationEnabled)
		{
			rollbackOperation(this.pendingOperation);
		}
	}

	@Override public String toString()
	{
		return "UpdateProcess: ";
	}
}
