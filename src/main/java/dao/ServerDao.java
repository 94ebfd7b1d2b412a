/*
 * Records client heartbeats in the Heart_Beat table and forwards data to clients over UDP.
 * receiveBeat stores the sender's code, IP and time, then a background thread pushes that code's
 * cached entries through transmitData. transmitData retries sendData, which looks up the recipient
 * with getIP and either caches the data or sends it and waits for an acknowledgement.
 */
package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import util.DBUtils;

public class ServerDao implements ServerIdao {
	/**
	 * Heartbeat freshness window in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long DURATION = 5 * 60 * 1000;

	@Override
	public String receiveBeat(final DatagramSocket socket, String code, String ip) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		final String insertSql = "replace into Heart_Beat values(?,?,?)";
		int count = 0;
		try {
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, code);
			ps.setString(2, ip);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count = count + ps.executeUpdate();
			// With REPLACE, 1 means a new row was inserted and 2 means an existing row with the
			// same key was deleted and reinserted; both are success.
			if (count == 1 || count == 2) {
				final ArrayList<String> list = Cache.getList(code);
				if (list != null) {
					// deliver the data cached while this client was offline
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (String data : list) {
								if (transmitData(socket, data, code)) {
									Cache.RemoveData(code, data);
								}
							}
						}
					}).start();
				}
				return "OK";
			} else {
				return "ERROR";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeAll(conn, ps, null);
		}
		return "ERROR";
	}

	private String getIP(String code) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select IP,TIME from Heart_Beat where code=?";
		String ip = "";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, code);
			rs = ps.executeQuery();
			if (rs.next()) {
				ip = rs.getString(1);
				Timestamp t = rs.getTimestamp(2);
				long now = System.currentTimeMillis();
				long pre = t.getTime();
				// Example: stored time 1,000,000 and now 1,250,000 gives 250,000 < 300,000, so the
				// IP is returned; at now 1,300,000 the row is stale and the method returns
				// timeOut.
				if (now - pre < DURATION) {
					return ip;
				}
			} else {
				return "timeOut";
			}

		} catch (SQLException e) {
			e.printStackTrace();
			return ip;
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
		return "timeOut";
	}

	@Override
	public Boolean transmitData(DatagramSocket socket, String data, String to_code) {
		int count = 0;
		// Up to five attempts, each repeating the IP lookup, so a recipient whose heartbeat
		// expires between tries has its data cached instead.
		while (count < 5) {
			if (sendData(data, to_code)) {
				return true;
			}
			count++;
		}
		return false;
	}

	private boolean sendData(String data, String to_code) {
		byte[] datas = ("3," + data).getBytes();
		try {
			String ip = getIP(to_code);
			// A missing or stale recipient counts as delivered because the data goes to the cache,
			// which receiveBeat drains on that client's next heartbeat.
			if (ip.equals("timeOut")) {
				Cache.addData(to_code, data);
				return true;
			}
			InetAddress address = InetAddress.getByName(ip);
			DatagramSocket socket2 = new DatagramSocket();
			socket2.setSoTimeout(1000);
			DatagramPacket packet = new DatagramPacket(datas, 0, datas.length, address, 1996);
			socket2.send(packet);
			byte[] data2 = new byte[1024];
			DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
			// Blocks for at most 1000 ms; a timeout throws and the attempt is reported as failed.
			socket2.receive(packet2);
			String s = new String(packet2.getData());
			System.out.println("ack :" + s);
			if (s.contains("receiveOK")) {
				socket2.close();
				socket2 = null;
				return true;
			}
			socket2.close();
			socket2 = null;
			return false;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}
}
