/*
 * Inherits idle-event handling for comet channels without changing it.
 */
package com.valvalio.biz.message.server.comet;

import com.valvalio.message.server.comet.CometServerIdleStateAwareChannelHandler;

public class BizCometServerIdleStateAwareChannelHandler extends CometServerIdleStateAwareChannelHandler {
	//继承且无需重写
}
