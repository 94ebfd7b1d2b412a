package server;

import static org.junit.Assert.assertEquals;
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

	@Before
	public void setUp() throws Exception {
		socket = new DatagramSocket(0);
		executor = new ThreadPoolExecutor(100, 100, 2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(20));
	}

	@After
	public void tearDown() {
		socket.close();
		executor.shutdownNow();
	}

	// 客户端发送一个包，服务器像server_2那样交给ServerThread处理
	private void send(DatagramSocket client, String s) throws Exception {
		byte[] b = s.getBytes();
		client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), socket.getLocalPort()));
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		executor.execute(new ServerThread(socket, executor, packet));
	}

	private String receive(DatagramSocket client) throws Exception {
		client.setSoTimeout(10000);
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		client.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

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
		DatagramSocket client = new DatagramSocket();
		sql("delete from Heart_Beat where code=?", "beat");
		send(client, "1,beat");
		assertEquals("OK", receive(client));
		assertEquals("127.0.0.1", sql("select IP from Heart_Beat where code=?", "beat"));
		client.close();
	}

	@Test
	public void dataForOfflineClientIsCached() throws Exception {
		DatagramSocket client = new DatagramSocket();
		send(client, "1,offline");
		assertEquals("OK", receive(client));
		sql("update Heart_Beat set TIME = TIME - interval 10 minute where code=?", "offline");
		send(client, "2,offline,hello");
		assertEquals("OK", receive(client));
		assertTrue(Cache.getList("offline").contains("hello"));
		client.close();
	}
}
