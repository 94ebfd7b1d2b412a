/*
 * Handles one received datagram. run hands the shared pool a task that parses the comma-separated
 * payload, calls the heartbeat or transmit operation of ServerIdao, and sends the resulting text
 * back to the sender's address and port over the shared server socket.
 */
package server;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

public class ServerThread  extends Thread {
	private DatagramSocket socket;
	private ThreadPoolExecutor excutor;
	private DatagramPacket packet;
	public static final int length = 10;
	public static final int len_ip = 16;
	public final static int HEART_BEAT = 1;
	public final static int TRANSMIT_DATA = 2;
	private Thread t=this;

	ServerIdao dao = new ServerDao();

	public ServerThread(DatagramSocket socket, ThreadPoolExecutor excutor, DatagramPacket packet) {
		super();
		this.socket = socket;
		this.excutor = excutor;
		this.packet = packet;
	}

	@Override
	public void run() {
		excutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String s = new String(packet.getData(), packet.getOffset(), packet.getLength());
					System.out.println(s);
					StringTokenizer st = new StringTokenizer(s, ",");
					int type = Integer.parseInt(st.nextToken());
					InetAddress address = packet.getAddress();
					int port = packet.getPort();
					String code = st.nextToken();
					String result = "";
					switch (type) {
					case HEART_BEAT:
						result =dao.receiveBeat(socket, code, address.toString().substring(1));
						System.out.println(result);
						break;
					case TRANSMIT_DATA:
						System.out.println("send");
						// For type 2 the second token is the recipient's code and the third is the
						// payload; the tokenizer stops at the next comma, so "2,B,x,y" sends only
						// "x".
						String data = st.nextToken();
						if (dao.transmitData(socket, data, code)) {
							result = "OK";
						} else {
							result = "ERROR";
						}
						break;
					}
					// 把数据返回给客户端
					byte[] pack = result.getBytes();
					DatagramPacket rPacket = new DatagramPacket(pack, 0, pack.length, address, port);
					socket.send(rPacket);
					t.interrupt();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void sendBack() {
		byte[] pack = "OK".getBytes();
		try {
			InetAddress address = InetAddress.getByName("127.0.0.1");
			DatagramPacket rPacket = new DatagramPacket(pack, 0, pack.length, address, 1996);
			socket.send(rPacket);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
