package com.selrorel.qixin.netUtils;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSocket {
	public static String HOST = "127.0.0.1";
	public static int PORT = 8890;
	private static UdpSocket instance;
	private volatile DatagramSocket socket;

	public static synchronized UdpSocket getInstance(Context context) {
		if (instance == null) {
			instance = new UdpSocket();
		}
		return instance;
	}

	/** 同步握手,应答含 028250010000000101 为在线 */
	public boolean sendYan(byte[] data) {
		String reply = send(data, 3000);
		return reply != null && reply.contains("028250010000000101");
	}

	public String sendMsg2(byte[] data) {
		return send(data, 3000);
	}

	/** 修改密码较慢,等待更久 */
	public String sendMsg3(byte[] data) {
		return send(data, 6000);
	}

	public void stop() {
		DatagramSocket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	private synchronized String send(byte[] data, int timeout) {
		try {
			DatagramSocket s = socket;
			if (s == null || s.isClosed()) {
				socket = s = new DatagramSocket();
			}
			s.setSoTimeout(timeout);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST), PORT));
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			s.receive(packet);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < packet.getLength(); i++) {
				sb.append(String.format("%02X", buf[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
