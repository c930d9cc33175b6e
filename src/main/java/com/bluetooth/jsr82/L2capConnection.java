/*
 * Declares a packet connection with MTU queries, a readiness check and whole-packet send and
 * receive.
 */
package com.bluetooth.jsr82;

import javax.microedition.io.Connection;

import java.io.IOException;

public interface L2capConnection extends Connection {
	int DEFAULT_MTU = 672;

	int MINIMUM_MTU = 48;

	int getTransmitMTU(); // 最大发送数据包大小。

	int getReceiveMTU(); // 最大接收数据包大小。

	boolean ready(); // 当连接已经准备好接收数据的时候返回真，否则返回假。

	void send(byte[] data) throws IOException; // 发送数据。

	// 接收数据。
	int receive(byte[] buffer) throws IOException;
}
