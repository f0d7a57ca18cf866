/*
 * Netty comet handler that reuses the connection already registered for a channel id, or creates a
 * BizCometConnection and registers it.
 */
package com.valvalio.biz.message.server.comet;

import com.valvalio.biz.message.server.comet.impl.BizCometConnection;
import com.valvalio.message.server.comet.CometServerHandler;
import com.valvalio.message.server.comet.ConnectionManager;
import com.valvalio.message.server.comet.IConnection;

import org.jboss.netty.channel.Channel;

public class BizCometServerHandler extends CometServerHandler {

	@Override
	public IConnection createConnection(Channel ch) {
		IConnection conn = ConnectionManager.get(ch.getId());
		// Registering right after creation means later calls for the same channel id find this
		// entry and get the same connection back.
		if (conn == null) {
			conn = ConnectionManager.createConnection(BizCometConnection.class, ch);
			ConnectionManager.add(conn);
		}
		return conn;
	}
	
 }
