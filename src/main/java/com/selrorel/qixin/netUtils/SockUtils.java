/*
 * Builds the byte commands sent to a device. Each public method frames a payload between a 0x02
 * head and a 0x03 tail, adding a type, fixed control bytes, a two-byte length and a checksum, then
 * splices seven time bytes in just before the tail. Every public method except getCommand2 then
 * prefixes a six-byte 0x5E 0x01 0xC0 0x00 header with a length, the validate string's bytes and
 * fourteen zero bytes. Password bytes are XORed with key arrays before framing. The private
 * helpers getSendData, getLockData and getCancleData build the inner frame, toBytes builds the
 * time block, and getValidateByte sums the frame.
 */
package com.selrorel.qixin.netUtils;

public class SockUtils {
	/**
	 * Shared across calls: getChangePWDCommand, CancleAlarmOrLockOrUnlockCommand and lock each
	 * write the inner frame here and then read it back, so all three use this one static field.
	 */
	private static byte[] by3;

	/**
	 * Returns the inner frame with the seven time bytes spliced in before its 0x03 tail; no 0x5E
	 * header or validate prefix is placed in front.
	 */
	public static byte[] getCommand2(String validate, byte[] sendData,
			byte mType, int second, int ms) {
		byte[] validatebytes = validate.getBytes();
		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// This local by3 hides the static field, so this method never touches the shared field.
		byte[] by3 = SockUtils.getSendData(validatebytes, mType);
		byte[] time = toBytes(second, ms);
		// Splice example: a 10-byte frame plus 7 time bytes gives 17 bytes, with the first 9 frame
		// bytes, then the time block, then 0x03 at index 16.
		byte[] newby3 = new byte[by3.length + time.length];
		// 在帧尾前插入时间数据
		System.arraycopy(by3, 0, newby3, 0, by3.length - 1);
		// The frame checksum was computed before this splice, so it covers none of the time bytes;
		// they carry their own checksum as their seventh byte.
		System.arraycopy(time, 0, newby3, by3.length - 1, time.length);
		System.arraycopy(by3, by3.length - 1, newby3, by3.length - 1
				+ time.length, 1);
		byte[] data3 = new byte[validatebytes.length + newby3.length
				+ zero.length];
		System.arraycopy(validatebytes, 0, data3, 0, validatebytes.length);
		System.arraycopy(zero, 0, data3, validatebytes.length, zero.length);
		System.arraycopy(newby3, 0, data3, validatebytes.length + zero.length,
				newby3.length);

		return newby3;
	}

	public static byte[] getCommand(String validate, byte[] sendData,
			byte mType, int second, int ms) {
		// The length is fixed at 41 here rather than derived from the inputs; Util.getHigh and
		// Util.getLow turn it into the header's last two bytes.
		int len = 41;
		byte high = Util.getHigh(len);
		byte low = Util.getLow(len);
		// The first four header bytes are the same in each header-building method; only the final
		// two length bytes differ.
		byte[] Commandbyte = new byte[] { 0x5E, 0x01, (byte) 0xC0, 0x00, high, low };
		byte[] validatebytes = validate.getBytes();
		byte[] zero = new byte[14];
		// For types 4, 5, 9 and 10, getSendData XORs validatebytes in place, so the copy into
		// data3 below takes the transformed bytes.
		byte[] by3 = SockUtils.getSendData(validatebytes, mType);
		byte[] time = toBytes(second, ms);
		byte[] newby3 = new byte[by3.length + time.length];
		// 在帧尾前插入时间数据
		System.arraycopy(by3, 0, newby3, 0, by3.length - 1);
		System.arraycopy(time, 0, newby3, by3.length - 1, time.length);
		System.arraycopy(by3, by3.length - 1, newby3, by3.length - 1
				+ time.length, 1);
		// Final layout: 6 header bytes, the validate bytes, 14 zero bytes, then the time-extended
		// frame, each copied at the running sum of the earlier lengths.
		byte[] data3 = new byte[Commandbyte.length + validatebytes.length
				+ newby3.length + zero.length];
		System.arraycopy(Commandbyte, 0, data3, 0, Commandbyte.length);
		System.arraycopy(validatebytes, 0, data3, Commandbyte.length,
				validatebytes.length);
		System.arraycopy(zero, 0, data3, Commandbyte.length
				+ validatebytes.length, zero.length);
		System.arraycopy(newby3, 0, data3, Commandbyte.length
				+ validatebytes.length + zero.length, newby3.length);

		return data3;
	}

	/*
	 * 修改密码命令
	 */
	public static byte[] getChangePWDCommand(String validate, String oldpwd,
			String newpwd, byte mtype, int second, int ms) {
		byte higth = 0, low = 0;

		String pwddata = oldpwd + newpwd + "2";
		byte[] CommandbyteHead;
		if (pwddata != null) {
			// The length is 10 plus the characters of oldpwd+newpwd+"2" plus 7; for example, old
			// "1234" and new "5678" give 10+9+7=26.
			int len = 10 + pwddata.length() + 7;
			higth = Util.getHigh(len);
			low = Util.getLow(len);
		}

		CommandbyteHead = new byte[] { 0x5E, 0x01, (byte) 0xC0, 0x00, higth,
				low };

		byte[] validatebytes = validate.getBytes();
		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		if (pwddata != null) {
			// Builds the password frame into the static by3. The old and new passwords must each
			// be at most eight bytes, the key length, or the XOR loops throw
			// ArrayIndexOutOfBoundsException.
			by3 = SockUtils.getSendData(oldpwd.getBytes(), newpwd.getBytes(),
					mtype);
		}
		byte[] time = toBytes(second, ms);
		byte[] newby3 = new byte[by3.length + time.length];
		// 在帧尾前插入时间数据
		System.arraycopy(by3, 0, newby3, 0, by3.length - 1);
		System.arraycopy(time, 0, newby3, by3.length - 1, time.length);
		System.arraycopy(by3, by3.length - 1, newby3, by3.length - 1
				+ time.length, 1);
		byte[] data3 = new byte[CommandbyteHead.length + validatebytes.length
				+ newby3.length + zero.length];
		System.arraycopy(CommandbyteHead, 0, data3, 0, CommandbyteHead.length);
		System.arraycopy(validatebytes, 0, data3, CommandbyteHead.length,
				validatebytes.length);
		System.arraycopy(zero, 0, data3, CommandbyteHead.length
				+ validatebytes.length, zero.length);
		System.arraycopy(newby3, 0, data3, CommandbyteHead.length
				+ validatebytes.length + zero.length, newby3.length);

		return data3;
	}

	/*
	 * 取消闹钟、锁定、解锁命令(对pwd加密)
	 */
	public static byte[] CancleAlarmOrLockOrUnlockCommand(String validate,
			String pwddata, byte data, byte mtype, int second, int ms) {
		byte[] CommandbyteHead;
		byte higth;
		byte low;
		// Lock and unlock (data 1 or 2) carry one extra trailing byte, so the length adds 1; a
		// six-character password gives 24 here and 23 in the cancel branch.
		if (data == 1 || data == 2) {
			higth = Util.getHigh(10 + pwddata.length() + 1 + 7);
			low = Util.getLow(10 + pwddata.length() + 1 + 7);
		} else {
			higth = Util.getHigh(10 + pwddata.length() + 7);
			low = Util.getLow(10 + pwddata.length() + 7);
		}
		CommandbyteHead = new byte[] { 0x5E, 0x01, (byte) 0xC0, 0x00, higth, low };
		byte[] validatebytes = validate.getBytes();
		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		if (data == 1 || data == 2) {
			// Both branches store their frame in the static by3, which the time splice below then
			// reads.
			by3 = SockUtils.getLockData(pwddata.getBytes(), data, mtype);
		} else {
			by3 = SockUtils.getCancleData(pwddata.getBytes(), mtype);
		}

		byte[] time = toBytes(second, ms);
		byte[] newby3 = new byte[by3.length + time.length];
		System.arraycopy(by3, 0, newby3, 0, by3.length - 1);
		System.arraycopy(time, 0, newby3, by3.length - 1, time.length);
		System.arraycopy(by3, by3.length - 1, newby3, by3.length - 1
				+ time.length, 1);
		byte[] data3 = new byte[CommandbyteHead.length + validatebytes.length
				+ newby3.length + zero.length];
		System.arraycopy(CommandbyteHead, 0, data3, 0, CommandbyteHead.length);
		System.arraycopy(validatebytes, 0, data3, CommandbyteHead.length,
				validatebytes.length);
		System.arraycopy(zero, 0, data3, CommandbyteHead.length
				+ validatebytes.length, zero.length);
		System.arraycopy(newby3, 0, data3, CommandbyteHead.length
				+ validatebytes.length + zero.length, newby3.length);
		return data3;
	}

	/**
	 * Unlike the data 1/2 branch above, lock puts data into the frame's type slot, adds no
	 * trailing byte and uses a length of 10 plus password length plus 7.
	 */
	public static byte[] lock(String validate, String pwddata, byte data,
			int second, int ms) {
		byte[] CommandbyteHead;
		int len = 10 + pwddata.length() + 7;
		byte higth = Util.getHigh(len);
		byte low = Util.getLow(len);
		CommandbyteHead = new byte[] { 0x5E, 0x01, (byte) 0xC0, 0x00, higth,
				low };
		byte[] validatebytes = validate.getBytes();
		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		by3 = SockUtils.getLockData(pwddata.getBytes(), data);
		byte[] time = toBytes(second, ms);
		byte[] newby3 = new byte[by3.length + time.length];
		// 在帧尾前插入时间数据
		System.arraycopy(by3, 0, newby3, 0, by3.length - 1);
		System.arraycopy(time, 0, newby3, by3.length - 1, time.length);
		System.arraycopy(by3, by3.length - 1, newby3, by3.length - 1
				+ time.length, 1);
		byte[] data3 = new byte[CommandbyteHead.length + validatebytes.length
				+ newby3.length + zero.length];
		System.arraycopy(CommandbyteHead, 0, data3, 0, CommandbyteHead.length);
		System.arraycopy(validatebytes, 0, data3, CommandbyteHead.length,
				validatebytes.length);
		System.arraycopy(zero, 0, data3, CommandbyteHead.length
				+ validatebytes.length, zero.length);
		System.arraycopy(newby3, 0, data3, CommandbyteHead.length
				+ validatebytes.length + zero.length, newby3.length);
		return data3;
	}

	/*
	 * 取消锁定和设防
	 */
	private static byte[] getLockData(byte[] mData, byte data, byte type) {
		int dataLength = mData.length + 1 + 1;
		byte[] sendData = new byte[dataLength + 4 + 6];
		// 密钥占位, 替换为设备密钥
		Byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mData_send = new byte[dataLength];
		mData_send[0] = (byte) mData.length;
		// The password must be at most eight bytes, since key has eight entries; a longer one
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 1; i < mData.length + 1; i++) {
			mData_send[i] = (byte) (mData[i - 1] ^ key[i - 1]);
		}
		mData_send[mData_send.length - 1] = data;
		int index = 0;
		// 帧头
		sendData[index++] = 0x02;
		// 设备类型
		sendData[index++] = type;
		// 密码
		sendData[index++] = 0x50;
		// 全0为PC控制
		sendData[index++] = 0x01;
		sendData[index++] = 0x00;
		sendData[index++] = 0x00;
		// 数据(密码长度)
		if (dataLength > 0) {
			// 数据的高低
			sendData[index++] = Util.getHigh(dataLength);
			sendData[index++] = Util.getLow(dataLength);
			System.arraycopy(mData_send, 0, sendData, index, mData_send.length);
			// Moves index past the data: 8 head, type, control and length bytes plus the payload.
			index = mData_send.length + 6 + 2;
		} else {
			sendData[index++] = 0x00;
			sendData[index++] = 0x00;
		}
		// 校验
		sendData[index++] = SockUtils.getValidateByte(sendData);
		// 帧尾
		sendData[index++] = 0x03;
		return sendData;
	}

	/*
	 * 取消闹钟对pwd加密
	 */
	private static byte[] getCancleData(byte[] mData, byte type) {
		int dataLength = mData.length + 1;
		byte[] sendData = new byte[dataLength + 4 + 6];
		// 密钥占位, 替换为设备密钥
		Byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mData_send = new byte[dataLength];
		mData_send[0] = (byte) mData.length;
		for (int i = 1; i < mData.length + 1; i++) {
			mData_send[i] = (byte) (mData[i - 1] ^ key[i - 1]);
		}
		int index = 0;
		// 帧头
		sendData[index++] = 0x02;
		// 设备类型
		sendData[index++] = type;
		// 密码
		sendData[index++] = 0x50;
		// 全0为PC控制
		sendData[index++] = 0x01;
		sendData[index++] = 0x00;
		sendData[index++] = 0x00;
		// 数据(密码长度)
		if (dataLength > 0) {
			// 数据的高低
			sendData[index++] = Util.getHigh(dataLength);
			sendData[index++] = Util.getLow(dataLength);
			System.arraycopy(mData_send, 0, sendData, index, mData_send.length);
			index = mData_send.length + 6 + 2;
		} else {
			sendData[index++] = 0x00;
			sendData[index++] = 0x00;
		}
		// 校验
		sendData[index++] = SockUtils.getValidateByte(sendData);
		// 帧尾
		sendData[index++] = 0x03;
		return sendData;
	}

	/*
	 * 取消锁定和设防
	 */
	private static byte[] getLockData(byte[] mData, byte data) {
		int dataLength = mData.length + 1;
		byte[] sendData = new byte[dataLength + 4 + 6];
		// 密钥占位, 替换为设备密钥
		Byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mData_send = new byte[dataLength];
		mData_send[0] = (byte) mData.length;
		for (int i = 1; i < mData.length + 1; i++) {
			mData_send[i] = (byte) (mData[i - 1] ^ key[i - 1]);
		}
		int index = 0;
		// 帧头
		sendData[index++] = 0x02;
		// 设备类型
		sendData[index++] = data;
		// 密码
		sendData[index++] = 0x50;
		// 全0为PC控制
		sendData[index++] = 0x01;
		sendData[index++] = 0x00;
		sendData[index++] = 0x00;
		// 数据(密码长度)
		if (dataLength > 0) {
			// 数据的高低
			sendData[index++] = Util.getHigh(dataLength);
			sendData[index++] = Util.getLow(dataLength);
			System.arraycopy(mData_send, 0, sendData, index, mData_send.length);
			index = mData_send.length + 6 + 2;
		} else {
			sendData[index++] = 0x00;
			sendData[index++] = 0x00;
		}
		// 校验
		sendData[index++] = SockUtils.getValidateByte(sendData);
		// 帧尾
		sendData[index++] = 0x03;
		return sendData;
	}

	/*
	 * 修改密码数据包(旧密码与新密码分别加密)
	 */
	private static byte[] getSendData(byte[] old, byte[] password, byte type) {

		int dataLength = old.length + password.length + 2;
		byte[] sendData = new byte[dataLength + 4 + 6];
		// 密钥占位, 替换为设备密钥
		Byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
		Byte[] setKey = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mData = new byte[dataLength];
		mData[0] = (byte) old.length;
		for (int i = 1; i < old.length + 1; i++) {
			mData[i] = (byte) (old[i - 1] ^ key[i - 1]);
		}
		// The new password's length byte sits right after the old password's bytes, at index 1 +
		// old.length.
		mData[1 + old.length] = (byte) password.length;
		for (int i = 0; i < password.length; i++) {
			mData[1 + old.length + 1 + i] = (byte) ((password[i]) ^ setKey[i]);
		}
		int index = 0;
		sendData[index++] = 0x02;
		sendData[index++] = type;
		sendData[index++] = 0x50;
		sendData[index++] = 0x01;
		sendData[index++] = 0x00;
		sendData[index++] = 0x00;
		if (dataLength > 0) {
			sendData[index++] = Util.getHigh(dataLength);
			sendData[index++] = Util.getLow(dataLength);
			System.arraycopy(mData, 0, sendData, index, mData.length);

			index = mData.length + 6 + 2;
		} else {
			sendData[index++] = 0x00;
			sendData[index++] = 0x00;
		}
		sendData[index++] = SockUtils.getValidateByte(sendData);
		sendData[index++] = 0x03;
		return sendData;
	}

	/*
	 * 再得到其他包的密钥加密
	 */
	private static byte[] getSendData(byte[] mData, byte mType) {
		int dataLength = 0;
		// A null mData gives dataLength 0 and a 10-byte frame with zero length bytes, but only for
		// types other than 4, 5, 9 and 10, whose XOR loops dereference mData.
		if (mData != null)
			dataLength = mData.length;
		byte[] sendData = new byte[dataLength + 4 + 6];
		// 密钥占位, 替换为设备密钥
		Byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
		Byte[] setKey = { 0, 0, 0, 0, 0, 0, 0, 0 };
		if (mType == 9) {
			for (int i = 0; i < key.length; i++) {

				mData[i] = (byte) (mData[i] ^ key[i]);
			}

		}
		if (mType == 10) {
			for (int i = 0; i < key.length; i++) {
				mData[i] = (byte) (mData[i] ^ key[i]);
			}
		}
		if (mType == 4) {
			for (int i = 0; i < key.length; i++) {
				mData[i] = (byte) (mData[i] ^ key[i]);
			}
			for (int i = 8; i < setKey.length + 8; i++) {
				mData[i] = (byte) (mData[i] ^ setKey[i - 8]);
			}
		}
		if (mType == 5) {
			for (int i = 0; i < key.length; i++) {
				mData[i] = (byte) (mData[i] ^ key[i]);
			}
			for (int i = 8; i < setKey.length + 8; i++) {
				mData[i] = (byte) (mData[i] ^ setKey[i - 8]);
			}
		}
		// Frame layout: 0x02, type, 0x50, 0x01, two zero bytes, the two length bytes, the data,
		// the checksum, then 0x03.
		int index = 0;
		// 帧头
		sendData[index++] = 0x02;
		// 设备类型
		sendData[index++] = mType;
		// 密码
		sendData[index++] = 0x50;
		// 全0为PC控制
		sendData[index++] = 0x01;
		sendData[index++] = 0x00;
		sendData[index++] = 0x00;
		// 数据(密码长度)
		if (dataLength > 0) {
			// 数据的高低
			sendData[index++] = Util.getHigh(dataLength);
			sendData[index++] = Util.getLow(dataLength);
			System.arraycopy(mData, 0, sendData, index, mData.length);
			index = mData.length + 6 + 2;
		} else {
			sendData[index++] = 0x00;
			sendData[index++] = 0x00;
		}
		// 校验
		sendData[index++] = SockUtils.getValidateByte(sendData);
		// 帧尾
		sendData[index++] = 0x03;

		return sendData;
	}

	/**
	 * Sums Util.getInt of each of the six time bytes and keeps the low eight bits as the seventh
	 * time byte.
	 */
	private static byte getTimeValidateByte(byte[] mdata) {
		int validate = 0;
		for (int i = 0; i < mdata.length; i++)
			validate += Util.getInt(mdata[i]);

		return (byte) validate;

	}

	/**
	 * Sums from index 1 up to, but not including, the last two slots (checksum and tail), so the
	 * 0x02 head is left out; for a 10-byte frame with no data it sums indices 1 to 7. Callers run
	 * it before those two slots are written.
	 */
	private static byte getValidateByte(byte[] mData) {
		int validate = 0;
		for (int i = 1; i < mData.length - 2; i++)
			validate += Util.getInt(mData[i]);

		return (byte) validate;

	}

	/**
	 * The time block is seven bytes: second's bits 16-23, 24-31, 0-7 and 8-15, then the high and
	 * low bytes of ms, each XORed with keys, then a checksum. For example, second 0x00010203 and
	 * ms 1000 (0x03E8) give 01 00 03 02 03 E8 before the XOR.
	 */
	private static byte[] toBytes(int sa, int ms) {

		// 密钥占位, 替换为设备密钥
		byte[] keys = { 0, 0, 0, 0, 0, 0 };
		byte[] by = intToBytes(sa);
		byte[] ms_time = msintToBytes(ms);
		byte[] byte_return = new byte[7];
		byte[] byte_res = { by[2], by[3], by[0], by[1], ms_time[1], ms_time[0] };
		for (int i = 0; i < keys.length; i++) {
			byte_res[i] = (byte) (byte_res[i] ^ keys[i]);
		}
		System.arraycopy(byte_res, 0, byte_return, 0, byte_res.length);
		// The checksum is taken after the XOR, over the six bytes as they are sent.
		byte_return[6] = SockUtils.getTimeValidateByte(byte_res);

		return byte_return;
	}

	/**
	 * Little-endian: index 0 holds the lowest byte, so 0x12345678 gives 78 56 34 12.
	 */
	private static byte[] intToBytes(int value) {
		byte[] byte_src = new byte[4];
		byte_src[3] = (byte) ((value & 0xFF000000) >> 24);
		byte_src[2] = (byte) ((value & 0x00FF0000) >> 16);
		byte_src[1] = (byte) ((value & 0x0000FF00) >> 8);
		byte_src[0] = (byte) ((value & 0x000000FF));
		return byte_src;
	}

	/**
	 * Keeps only the low 16 bits, little-endian; 70000 (0x11170) keeps 0x1170 and gives 70 11.
	 */
	private static byte[] msintToBytes(int value) {
		byte[] byte_src = new byte[2];
		byte_src[1] = (byte) ((value & 0x0000FF00) >> 8);
		byte_src[0] = (byte) ((value & 0x000000FF));
		return byte_src;
	}

}
