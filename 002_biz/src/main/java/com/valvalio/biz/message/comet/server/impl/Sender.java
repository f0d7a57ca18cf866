/*
 * Pushes text to open comet connections that Manager looks up by session id, staff id, department
 * code or eparchy code, or to all connections at once. Each lookup writes through
 * Util.writeResponse and then flushes the channel. sendMessage is the router: it sends one message
 * to every non-empty target field and splits comma lists. sendByHttpPush and the IData overload
 * both lead into it. A connection matched by several fields gets the message once per match,
 * because nothing removes duplicates across the calls.
 */
package com.valvalio.biz.message.comet.server.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.wade.message.comet.server.Config;
import com.wade.message.comet.server.util.Util;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.util.Collection;
import java.util.Set;

public class Sender {
    /**
     * Broadcasts to every connection Manager returns. Null or empty content is dropped, and
     * connections with a null channel are skipped so the loop does not fail.
     */
    public static void toAll(String content) throws Exception {
        if (content == null || "".equals(content)) {
            return;
        }
        Collection<Connection> all = Manager.getAllSession();
        if (all != null) {
            for (Connection conn : all) {
                Channel channel = conn.getChannel();
                if (channel != null) {
                    Util.writeResponse(channel, conn, content);
                    // Flushing forces any writes queued on the channel out to the socket, so the
                    // client receives them now rather than later.
                    channel.flush();
                }
            }
        }
    }

    /**
     * Targets the one connection registered under the session id. An unknown id or a null channel
     * sends nothing and raises no error.
     */
    public static void sendBySessionId(String sessionId, String content)
            throws Exception {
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
                Util.writeResponse(channel, conn, content);
                channel.flush();
            }
        }
    }

    public static void sendByStaffId(String staffId, String content)
            throws Exception {
        if (staffId == null || "".equals(staffId)) {
            return;
        }
        if (content == null || "".equals(content)) {
            return;
        }
        // Manager returns a set, so one staff id can reach several connections. A null set means
        // no match.
        Set<Connection> set = Manager.getByStaffId(staffId);
        if (set != null) {
            for (Connection conn : set) {
                Channel channel = conn.getChannel();
                if (channel != null) {
                    Util.writeResponse(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }

    /**
     * Same guards and loop as sendByStaffId, keyed on department code.
     */
    public static void sendByDepartCode(String departCode, String content)
            throws Exception {
        if (departCode == null || "".equals(departCode)) {
            return;
        }
        if (content == null || "".equals(content)) {
            return;
        }
        Set<Connection> set = Manager.getByDepartCode(departCode);
        if (set != null) {
            for (Connection conn : set) {
                Channel channel = conn.getChannel();
                if (channel != null) {
                    Util.writeResponse(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }

    /**
     * Same guards and loop as sendByStaffId, keyed on eparchy code.
     */
    public static void sendByEparchyCode(String eparchyCode, String content)
            throws Exception {
        if (eparchyCode == null || "".equals(eparchyCode)) {
            return;
        }
        if (content == null || "".equals(content)) {
            return;
        }
        Set<Connection> set = Manager.getByEparchyCode(eparchyCode);
        if (set != null) {
            for (Connection conn : set) {
                Channel channel = conn.getChannel();
                if (channel != null) {
                    Util.writeResponse(channel, conn, content);
                    channel.flush();
                }
            }
        }
    }

    public static void sendMessage(String sessionId, String staffId, String departCode, String eparchyCode,
                                   IData data)
            throws Exception {

        if (data == null) {
            return;
        }

        // Wraps the IData with Util.buildContent, passing 2 and "ok", then routes the resulting
        // string through the String overload below.
        sendMessage(sessionId, staffId, departCode, eparchyCode, Util.buildContent(2, "ok",
                data));
    }

    /**
     * Each non-empty target field triggers its own delivery. For example, sessionId "s1" with
     * staffId "a,b" makes three lookups: one session and two staff.
     */
    public static void sendMessage(String sessionId, String staffId, String departCode, String eparchyCode,
                                   String outputMessage)
            throws Exception {
        if (outputMessage == null || "".equals(outputMessage)) {
            return;
        }

        if (sessionId != null && !"".equals(sessionId)) {
            sendBySessionId(sessionId, outputMessage);
        }
        if (staffId != null && !"".equals(staffId)) {

            // "_ALL_STAFF" broadcasts to every open connection
            if ("_ALL_STAFF".equals(staffId)) {
                toAll(outputMessage);
            }
            else {
                // A comma list is split and each part is sent separately, with no trimming. "a, b"
                // looks up "a" and " b". "a,,b" yields an empty middle part, which the guard in
                // sendByStaffId ignores. "_ALL_STAFF" inside a list is treated as an ordinary id,
                // not a broadcast.
                if (staffId.indexOf(",") > -1) {
                    String[] staffIds = staffId.split(",");
                    if (staffIds != null && staffIds.length > 0) {
                        for (String val : staffIds) {
                            sendByStaffId(val, outputMessage);
                        }
                    }
                }
                else {
                    sendByStaffId(staffId, outputMessage);
                }
            }
        }
        // Department codes follow the same comma rule as staff ids, but have no broadcast keyword.
        if (departCode != null && !"".equals(departCode)) {
            if (departCode.indexOf(",") > -1) {
                String[] departCodes = departCode.split(",");
                if (departCodes != null && departCodes.length > 0) {
                    for (String val : departCodes) {
                        sendByDepartCode(val, outputMessage);
                    }
                }
            }
            else {
                sendByDepartCode(departCode, outputMessage);
            }
        }
        // Eparchy codes use the same comma splitting as department codes.
        if (eparchyCode != null && !"".equals(eparchyCode)) {
            if (eparchyCode.indexOf(",") > -1) {
                String[] eparchyCodes = eparchyCode.split(",");
                if (eparchyCodes != null && eparchyCodes.length > 0) {
                    for (String val : eparchyCodes) {
                        sendByEparchyCode(val, outputMessage);
                    }
                }
            }
            else {
                sendByEparchyCode(eparchyCode, outputMessage);
            }
        }
    }

    /**
     * Decodes a POST form with the fields sessionId, staffId, departCode, eparchyCode and content.
     * It returns false when content is absent or empty, and true once routing has run.
     */
    public static boolean sendByHttpPush(HttpRequest request) throws Exception {
        // DefaultHttpDataFactory(false) keeps the decoded form data in memory rather than on disk.
        // The decoder is destroyed in the finally block so those buffers are released on every
        // path, including early returns and exceptions.
        HttpPostRequestDecoder postDecoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
        try {
            InterfaceHttpData sessionIdData = postDecoder.getBodyHttpData("sessionId");
            InterfaceHttpData staffIdData = postDecoder.getBodyHttpData("staffId");
            InterfaceHttpData departCodeData = postDecoder.getBodyHttpData("departCode");
            InterfaceHttpData eparchyCodeData = postDecoder.getBodyHttpData("eparchyCode");
            InterfaceHttpData contentData = postDecoder.getBodyHttpData("content");

            // These casts assume each field is a plain form attribute. A field sent as a file
            // upload would make its cast throw ClassCastException.
            Attribute sessionIdAttr = (Attribute) sessionIdData;
            Attribute staffIdAttr = (Attribute) staffIdData;
            Attribute departCodeAttr = (Attribute) departCodeData;
            Attribute eparchyCodeAttr = (Attribute) eparchyCodeData;
            Attribute contentAttr = (Attribute) contentData;

            String sessionId = null;
            String staffId = null;
            String departCode = null;
            String eparchyCode = null;

            if (sessionIdAttr != null) {
                sessionId = sessionIdAttr.getString(Config.COMET_CHARSET);
            }
            if (staffIdAttr != null) {
                staffId = staffIdAttr.getString(Config.COMET_CHARSET);
            }
            if (departCodeAttr != null) {
                departCode = departCodeAttr.getString(Config.COMET_CHARSET);
            }
            if (eparchyCodeAttr != null) {
                eparchyCode = eparchyCodeAttr.getString(Config.COMET_CHARSET);
            }
            if (contentAttr != null) {
                String content = contentAttr.getString(Config.COMET_CHARSET);

                if (content == null || "".equals(content)) {
                    return false;
                }
                // The content string is put into a new DataMap, and the IData overload then
                // rebuilds the envelope. True means routing ran, not that any connection matched.
                // A request with content but no routing fields sends nothing yet still returns
                // true.
                sendMessage(sessionId, staffId, departCode, eparchyCode, new DataMap(content));
                return true;
            }

            // A request without a content field returns false without sending anything.
            return false;
        } finally {
            postDecoder.destroy();
        }
    }
}
