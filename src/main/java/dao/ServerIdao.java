/*
 * Declares the two server operations: storing a client heartbeat and delivering data to another
 * client.
 */
package dao;

import java.net.DatagramSocket;

public interface ServerIdao {
	/**
	 * 上传心跳接口，相应来自客户端的动作。
	 */
	public String receiveBeat(DatagramSocket socket,String code,String ip);
	/**
	 * 数据传送接口，将某一个用户的数据传送到另外一个用户上。如果另外的用户不在线，则将该数据加入到缓存中。
	 */
	public Boolean transmitData(DatagramSocket socket,String data,String to_code);
}
