/*
 * Drives ServerThread end to end over loopback UDP, a real thread pool and the database. Each test
 * sends a comma-separated message from a client socket, receives it on the server socket and hands
 * the packet to ServerThread. It then checks the replies, the Heart_Beat table and Cache. Type 1
 * is a heartbeat, type 2 carries data for a code, and relayed data arrives prefixed with 3.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.DBUtils;

public class ServerThreadTest {
	private DatagramSocket socket;
	private ThreadPoolExecutor executor;
	private DatagramSocket client;
	private DatagramPacket last;

	@Before
	public void setUp() throws Exception {
		socket = new DatagramSocket(0);
		// The executor is also passed into each ServerThread it runs.
		executor = new ThreadPoolExecutor(100, 100, 2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(20));
		// 客户端占用本机的1996端口，服务器把数据发往该端口
		client = new DatagramSocket(1996, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() {
		socket.close();
		client.close();
		executor.shutdownNow();
	}

	// 客户端发送一个包，服务器像server_2那样交给ServerThread处理
	private void send(DatagramSocket from, String s) throws Exception {
		byte[] b = s.getBytes();
		from.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), socket.getLocalPort()));
		// Messages longer than 1024 bytes would be cut off.
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		// Processing is asynchronous, so results must be awaited through receive.
		executor.execute(new ServerThread(socket, executor, packet));
	}

	private String receive(DatagramSocket s) throws Exception {
		// A missing reply fails after ten seconds instead of blocking forever.
		s.setSoTimeout(10000);
		last = new DatagramPacket(new byte[1024], 1024);
		s.receive(last);
		return new String(last.getData(), 0, last.getLength());
	}

	// 客户端确认收到了服务器转发的数据
	private void ack() throws Exception {
		// Answers the sender of the last received packet, so receive must run first; 9 is the byte
		// length of "receiveOK".
		client.send(new DatagramPacket("receiveOK".getBytes(), 9, last.getSocketAddress()));
	}

	/**
	 * Returns the first column of the first row for a query, and null for an update or an empty
	 * result.
	 */
	private String sql(String sql, String code) throws Exception {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, code);
		ResultSet rs = null;
		String s = null;
		if (ps.execute()) {
			rs = ps.getResultSet();
			s = rs.next() ? rs.getString(1) : null;
		}
		DBUtils.closeAll(conn, ps, rs);
		return s;
	}

	@Test
	public void heartBeatIsAnsweredAndRecorded() throws Exception {
		sql("delete from Heart_Beat where code=?", "beat");
		send(client, "1,beat");
		assertEquals("OK", receive(client));
		// The recorded IP is the loopback sender address.
		assertEquals("127.0.0.1", sql("select IP from Heart_Beat where code=?", "beat"));
	}

	@Test
	public void dataForOfflineClientIsCached() throws Exception {
		send(client, "1,offline");
		assertEquals("OK", receive(client));
		// Aging the heartbeat ten minutes makes the server treat this code as offline.
		sql("update Heart_Beat set TIME = TIME - interval 10 minute where code=?", "offline");
		send(client, "2,offline,hello");
		assertEquals("OK", receive(client));
		assertTrue(Cache.getList("offline").contains("hello"));
		// 从未发过心跳的用户同样视为离线
		send(client, "2,never,hello");
		assertEquals("OK", receive(client));
		assertTrue(Cache.getList("never").contains("hello"));
	}

	@Test
	public void dataIsRelayedToOnlineClient() throws Exception {
		DatagramSocket sender = new DatagramSocket();
		send(client, "1,online");
		assertEquals("OK", receive(client));
		send(sender, "2,online,hi");
		assertEquals("3,hi", receive(client));
		ack();
		assertEquals("OK", receive(sender));
		// 接收者不确认时，重试后向发送者返回ERROR
		send(sender, "2,online,lost");
		assertEquals("ERROR", receive(sender));
		sender.close();
	}

	@Test
	public void cachedDataIsDeliveredAtNextHeartBeat() throws Exception {
		Cache.addData("back", "held");
		send(client, "1,back");
		String s = receive(client);
		// The cached data and the OK may arrive in either order, so one OK is skipped.
		if (s.equals("OK")) {
			s = receive(client);
		}
		assertEquals("3,held", s);
		ack();
		// Polls up to 100 times 50 ms, five seconds, for the acknowledged entry to leave the
		// cache.
		for (int i = 0; i < 100 && Cache.getList("back") != null; i++) {
			Thread.sleep(50);
		}
		assertNull(Cache.getList("back"));
	}
}
