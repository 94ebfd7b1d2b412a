/*
 * Runs the UDP server on port 1996, submitting a ServerThread for each received datagram to a
 * bounded thread pool.
 */
package server;

import cache.Cache;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class server_2 {
	static PrintWriter pw = null;
	static FileWriter fw = null;
	private static DatagramSocket socket;
	private static Logger logger=Logger.getLogger(server_2.class);

	

	public static void main(String[] args) {
		// 创建线程池
		ThreadPoolExecutor executor = new ThreadPoolExecutor(100, 100, 2000, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(20));
		// 100 threads with a 20-task queue; idle threads end after 2000 ms. When both are full,
		// execute throws RejectedExecutionException, which the inner catch logs before receiving
		// again.
		executor.allowCoreThreadTimeOut(true);
		int port = 1996;
		ServerThread t;
		Cache.getCache();
		// 创建服务器端套接字
		try {
			socket = new DatagramSocket(port);
			// 进入等待用户数据的循环
			while (true) {
				try {
					// 等待用户数据
					logger.debug("waiting for connection");
					// A new buffer per packet is needed because the packet is still being read by
					// a worker while the loop receives the next one.
					byte[] data = new byte[1024];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					socket.receive(packet);
					System.out.println("receive");
					// 接收到数据包，并且创建处理它的线程
					logger.debug("connected");
					t = new ServerThread(socket, executor, packet);
					executor.execute(t);
					logger.debug(executor.toString());
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
