/*
 * Handles HTTP requests on a comet connection by branching on the request path. "/message"
 * attaches this connection to the session keyed by the sessionId query parameter. When no such
 * session exists, it first creates and registers one tagged with eparchyCode and carrying a
 * STAFF_ID attribute. "/disconnect" removes the session by that id. "/push" reads form fields from
 * a POST body and routes the parsed content to one session, a group tag, every session, or the
 * sessions whose STAFF_ID matches. Any other path answers with a plain status text.
 */
package com.valvalio.biz.message.server.comet.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.message.config.MSGServerCfg;
import com.valvalio.message.server.comet.ISession;
import com.valvalio.message.server.comet.SessionManager;
import com.valvalio.message.server.comet.impl.Connection;
import com.valvalio.message.server.comet.impl.Session;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;

public class BizCometConnection extends Connection {

    public void processRequest(HttpRequest request, Map<String, List<String>> queryParams) throws Exception {
        // Query parameters read here act as defaults; in the push branch, body fields replace them
        // only when the field is present.
        String path = this.getPath();
        String sessionId = this.getParameter("sessionId", queryParams);
        String staffId = this.getParameter("staffId", queryParams);
        String eparchyCode = this.getParameter("eparchyCode", queryParams);
        if ("/message".equals(path)) {
            // For /message, both sessionId and staffId must be non-empty; otherwise a -1 response
            // is sent and no session is touched.
            if (sessionId == null || "".equals(sessionId)) {
                this.httpResponse(buildContent(-1, "sessionId is null"));
                return;
            }
            if (staffId == null || "".equals(staffId)) {
                this.httpResponse(buildContent(-1, "staffId is null"));
                return;
            }
            ISession session = SessionManager.get(sessionId);
            // An existing session only gains this connection id, so its group tag and STAFF_ID
            // keep their values from creation and any new staffId or eparchyCode here is ignored.
            if (session != null) {
                session.addConnectionID(this.getID());
                this.setSessionID(sessionId);
            }
            else {
                // The unique id is set before SessionManager.add so later lookups by sessionId
                // find this session; the connection is attached after registration.
                session = SessionManager.createSession(Session.class);
                session.setUniqueID(sessionId);
                session.setGroupTag(eparchyCode);
                session.setAttribute("STAFF_ID", staffId);
                SessionManager.add(session);
                session.addConnectionID(this.getID());
                this.setSessionID(sessionId);
            }
        }
        else if ("/disconnect".equals(path)) {
            SessionManager.removeByUniqueId(sessionId);
            // The success response is sent without inspecting what the removal did.
            this.httpResponse(buildContent(1, "disconnected"));
        }
        else if ("/push".equals(path) && "POST" == request.getMethod().getName()) {
            // The configuration flag switches HTTP push off entirely, before the body is decoded.
            if (!MSGServerCfg.COMET_SERVER_HTTP_PUSH) {
                this.httpResponse(buildContent(-1, "http push is disabled"));
                return;
            }
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
            InterfaceHttpData sessionIdData = decoder.getBodyHttpData("sessionId");
            InterfaceHttpData staffIdData = decoder.getBodyHttpData("staffId");
            InterfaceHttpData eparchyCodeData = decoder.getBodyHttpData("eparchyCode");
            InterfaceHttpData contentData = decoder.getBodyHttpData("content");
            // An absent field yields null here and leaves the query-parameter value in place.
            Attribute sessionIdAttr = (Attribute) sessionIdData;
            Attribute staffIdAttr = (Attribute) staffIdData;
            Attribute eparchyCodeAttr = (Attribute) eparchyCodeData;
            Attribute contentAttr = (Attribute) contentData;
            Charset charset = Charset.forName(MSGServerCfg.COMET_CHARSET);
            if (sessionIdAttr != null) {
                sessionId = sessionIdAttr.getString(charset);
            }
            if (staffIdAttr != null) {
                staffId = staffIdAttr.getString(charset);
            }
            if (eparchyCodeAttr != null) {
                eparchyCode = eparchyCodeAttr.getString(charset);
            }
            // Absent or empty content is rejected before any routing happens.
            if (contentAttr == null || "".equals(contentAttr.getString(charset))) {
                this.httpResponse(buildContent(-1, "data not found"));
                return;
            }
            // The parsed DataMap is what gets delivered; the raw string is kept only for echoing
            // in the response.
            IData data = new DataMap(contentAttr.getString(charset));
            String content = contentAttr.getString(charset);
            // Routing precedence is sessionId first, then eparchyCode when staffId is empty, then
            // staffId. For example, sessionId "" with staffId "" and eparchyCode "A1" sends to
            // group A1. If all three are empty, nothing is sent, yet the success response below
            // still goes out.
            if (sessionId != null && !"".equals(sessionId)) {
                SessionManager.sendMessageByUniqueId(sessionId, data);
            }
            else if (staffId == null || "".equals(staffId)) {
                if (eparchyCode != null && !"".equals(eparchyCode)) {
                    SessionManager.sendMessageByGroupTag(eparchyCode, data);
                }
            }
            else {
                // The literal "_ALL_STAFF" broadcasts to every session instead of matching an
                // attribute.
                if ("_ALL_STAFF".equals(staffId)) {
                    SessionManager.sendMessageToAll(data);
                }
                else if (staffId.indexOf(",") > -1) {
                    // Example: "a,,b,a" splits into "a", "", "b", "a"; the empty entry is skipped
                    // and the set collapses the duplicate, leaving {a, b}.
                    String[] staffIds = staffId.split(",");
                    Set<String> attrs = new HashSet<String>();
                    if (staffIds.length > 0) {
                        for (int i = 0; i < staffIds.length; i++) {
                            if (staffIds[i] != null && !"".equals(staffIds[i])) {
                                attrs.add(staffIds[i]);
                            }
                        }
                    }
                    SessionManager.sendMessageByAttribute("STAFF_ID", attrs, data);
                }
                else {
                    SessionManager.sendMessageByAttribute("STAFF_ID", staffId, data);
                }
            }
            this.httpResponse(buildContent(1, "post data:" + content + " complete"));
        }
        else {
            this.httpResponse("comet server is running");
        }
    }

}
