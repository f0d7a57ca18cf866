/*
 * Delivers text messages to open WebSocket connections, choosing recipients by session id, staff
 * id, depart code, eparchy code or all sessions, each looked up through Manager. The sendMessage
 * overloads are the entry points: the Map one turns data into text with Util.buildContent, and the
 * String one fans out to a sendBy method for every target given. sendByHttpPush reads those
 * targets and the content from an HTTP POST form. Each sendBy method writes through
 * Util.outputContent and then flushes the connection's Netty channel. A null or empty target or
 * content makes it return without sending.
 */
package com.valvalio.biz.message.server.websocket.impl;

import com.wade.message.websocket.server.Config;
import com.wade.message.websocket.server.codec.HttpPostRequestDecoder;
import com.wade.message.websocket.server.util.Util;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class Sender {

    /**
     * Broadcasts to every connection Manager returns; a null collection or a connection without a
     * channel is skipped, and an exception from one write stops the loop for the remaining
     * connections.
     */
    public static void toAll(String content) throws Exception {
        if (content == null || "".equals(content)) {
            return;
        }
        
        Collection<Connection> all = Manager.getAllSession();
        
        if (all != null) {
            Connection conn = null;
            Channel channel = null;
            Iterator<Connection> iterator = all.iterator();
            while (iterator.hasNext()) {
                conn = iterator.next();
                channel = conn.getChannel();
                if (channel != null) {
                    Util.outputContent(channel, conn, content);
                    // Flush asks Netty to push everything written to this channel so far out to
                    // the socket.
                    channel.flush();
                }
            }
        }
    }
    
    /**
     * Targets at most one connection, the one Manager returns for this session id; an unknown id
     * sends nothing.
     */
    public static void sendBySessionId(String sessionId, String content) throws Exception {
        if (sessionId == null || "".equals(sessionId)) {
            return;
        }
        
        if (content == null || "".equals(content)) {
            return;
        }
        
        Connection conn = Manager.getBySessionId(sessionId);
        
        if (conn != null) {
            Channel channel = conn.getChannel();
            if (channel != null) {
                Util.outputContent(channel, conn, content);
                channel.flush();
            }
        }
    }
    
    /**
     * Sends on every connection in the set Manager returns for this staff id, so a staff id with
     * several connections receives the message on each of them.
     */
    public static void sendByStaffId(String staffId, String content) throws Exception {
        if (staffId == null || "".equals(staffId)) {
            return;
        }
        
        if (content == null || "".equals(content)) {
            return;
        }
        
        Set<Connection> set = Manager.getByStaffId(staffId);
        
        if (set != null) {
            Connection conn = null;
            Channel channel = null;
            Iterator<Connection> iterator = set.iterator();
            while (iterator.hasNext()) {
                conn = iterator.next();
                channel = conn.getChannel();
                if (channel != null) {
                    Util.outputContent(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }
    
    /**
     * Same loop as sendByStaffId, over the set returned for one depart code.
     */
    public static void sendByDepartCode(String departCode, String content) throws Exception {
        if (departCode == null || "".equals(departCode)) {
            return;
        }
        
        if (content == null || "".equals(content)) {
            return;
        }
        
        Set<Connection> set = Manager.getByDepartCode(departCode);
        
        if (set != null) {
            Connection conn = null;
            Channel channel = null;
            Iterator<Connection> iterator = set.iterator();
            while (iterator.hasNext()) {
                conn = iterator.next();
                channel = conn.getChannel();
                if (channel != null) {
                    Util.outputContent(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }
    
    /**
     * Same loop as sendByStaffId, over the set returned for one eparchy code.
     */
    public static void sendByEparchyCode(String eparchyCode, String content) throws Exception {
        if (eparchyCode == null || "".equals(eparchyCode)) {
            return;
        }
        
        if (content == null || "".equals(content)) {
            return;
        }
        
        Set<Connection> set = Manager.getByEparchyCode(eparchyCode);
        
        if (set != null) {
            Connection conn = null;
            Channel channel = null;
            Iterator<Connection> iterator = set.iterator();
            while (iterator.hasNext()) {
                conn = iterator.next();
                channel = conn.getChannel();
                if (channel != null) {
                    Util.outputContent(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }
    
    /**
     * Builds the outgoing text from data with Util.buildContent and passes it to the String
     * overload; null data sends nothing.
     */
    public static void sendMessage(String sessionId, String staffId, 
            String departCode, String eparchyCode, Map<String, Object> data) throws Exception {
        if (data == null) {
            return;
        }
        sendMessage(sessionId, staffId, departCode, eparchyCode, Util.buildContent(2, "ok", data));
    }
    
    /**
     * All given targets are used, not just the first: sessionId, then staffId, then departCode,
     * then eparchyCode. A connection matching several targets gets the message once per match.
     * Example: sessionId "s1" and staffId "a,b" send to s1, then to each connection of a, then to
     * each connection of b.
     */
    public static void sendMessage(String sessionId, String staffId, 
            String departCode, String eparchyCode, String outputMessage) throws Exception {
        if (outputMessage == null || "".equals(outputMessage)) {
            return;
        }
        
        if (sessionId != null && !"".equals(sessionId)) {
            sendBySessionId(sessionId, outputMessage);
        }
        
        if (staffId != null && !"".equals(staffId)) {
            // The value _ALL_STAFF broadcasts to every session instead of doing a staff lookup.
            if ("_ALL_STAFF".equals(staffId)){
                Sender.toAll(outputMessage);
            }else if(staffId.indexOf(",") > -1){
                // Pieces are not trimmed, so "a, b" looks up " b". String.split drops trailing
                // empty pieces, so "a,b," gives a and b. An inner empty piece from "a,,b" is
                // ignored by sendByStaffId's empty check.
                String[] staffIds = staffId.split(",");
                if(staffIds != null && staffIds.length > 0){
                    for (String val : staffIds) {
                        Sender.sendByStaffId(val, outputMessage);
                    }
                }
            }else{
                Sender.sendByStaffId(staffId, outputMessage);
            }
        }
        
        if (departCode != null && !"".equals(departCode)) {
            // Comma lists work as for staff ids; there is no all-sessions keyword for depart
            // codes.
            if(departCode.indexOf(",") > -1){
                String[] departCodes = departCode.split(",");
                if(departCodes != null && departCodes.length > 0){
                    for (String val : departCodes) {
                        Sender.sendByDepartCode(val, outputMessage);
                    }
                }
            }else{
                Sender.sendByDepartCode(departCode, outputMessage);
            }
        }
        
        if (eparchyCode != null && !"".equals(eparchyCode)) {
            // Comma lists work as for staff ids; there is no all-sessions keyword for eparchy
            // codes.
            if(eparchyCode.indexOf(",") > -1){
                String[] eparchyCodes = eparchyCode.split(",");
                if(eparchyCodes != null && eparchyCodes.length > 0){
                    for (String val : eparchyCodes) {
                        Sender.sendByEparchyCode(val, outputMessage);
                    }
                }
            }else{
                Sender.sendByEparchyCode(eparchyCode, outputMessage);
            }
        }
    }
    
    
    /**
     * 根据http方式发送消息
     * @param request
     */
    public static boolean sendByHttpPush(FullHttpRequest request) throws Exception {
        // Reads the targets and the content from the POST body. Returns false when content is
        // missing or empty. Returns true once content has been handed to sendMessage, even if no
        // connection matched.
        HttpPostRequestDecoder postDecoder = new HttpPostRequestDecoder(request);
        try {
            InterfaceHttpData sessionIdData = postDecoder.getBodyHttpData("sessionId");
            InterfaceHttpData staffIdData = postDecoder.getBodyHttpData("staffId");
            InterfaceHttpData departCodeData = postDecoder.getBodyHttpData("departCode");
            InterfaceHttpData eparchyCodeData = postDecoder.getBodyHttpData("eparchyCode");
            InterfaceHttpData contentData = postDecoder.getBodyHttpData("content");
        
            if (sessionIdData == null) {
                // uid is accepted as an alternative field name when sessionId is absent.
                sessionIdData = postDecoder.getBodyHttpData("uid");
            }
        
            // Each field is treated as a form attribute; an absent field stays null, and its
            // target is then skipped by sendMessage.
            Attribute sessionIdAttr = (Attribute) sessionIdData;
            Attribute staffIdAttr = (Attribute) staffIdData;
            Attribute departCodeAttr = (Attribute) departCodeData;
            Attribute eparchyCodeAttr = (Attribute) eparchyCodeData;
            Attribute contentAttr = (Attribute) contentData;
        
            String sessionId = null;
            String staffId = null;
            String departCode = null;
            String eparchyCode = null;
        
        
            if(sessionIdAttr != null){
                sessionId = sessionIdAttr.getString(Config.WEBSOCKET_CHARSET);
            }
            if(staffIdAttr != null){
                staffId = staffIdAttr.getString(Config.WEBSOCKET_CHARSET);
            }
            if(departCodeAttr != null){
                departCode = departCodeAttr.getString(Config.WEBSOCKET_CHARSET);
            }
            if(eparchyCodeAttr != null){
                eparchyCode = eparchyCodeAttr.getString(Config.WEBSOCKET_CHARSET);
            }
            if(contentAttr != null){
                String content = contentAttr.getString(Config.WEBSOCKET_CHARSET);
                if(content == null || "".equals(content)){
                    return false;
                }
            
                // content must be JSON object text. JSONObject is a Map, so this call picks the
                // Map overload of sendMessage, which wraps the object with Util.buildContent
                // before sending.
                sendMessage(sessionId, staffId, departCode, eparchyCode, JSONObject.fromObject(content));
                return true;
            }
        
            return false;
        } finally {
            // Runs on every path, including exceptions, so the decoder's resources are released
            // after each request.
            postDecoder.destroy();
        }
    }
}
