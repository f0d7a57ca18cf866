// Stand-in for the framework class com.valvalio.jlcu.Engine (the framework itself is not available).
package com.valvalio.jlcu;

import java.util.Map;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.service.session.SessionManager;

/**
 * Stand-in for the LCU engine: an LCU is the registered service of the same name, called in
 * process. args[0] is the LCU's input data (an IData, or a whole IDataInput).
 */
public class Engine {

    /**
     * Runs the LCU. Returns the output rows, or the output head when there are none. A result
     * code other than "0" throws an Exception whose message carries the result info between '$'.
     */
    public Object executeLCU(String lcuName, Object[] args) throws Exception {
        if (lcuName == null || lcuName.trim().length() == 0) {
            throw new IllegalArgumentException("LCU name is empty");
        }
        Object arg = args != null && args.length > 0 ? args[0] : null;
        IDataInput input;
        if (arg instanceof IDataInput) {
            input = (IDataInput) arg;
        } else if (arg == null || arg instanceof IData) {
            input = new DataInput(callerHead(lcuName), (IData) arg);
        } else {
            throw new IllegalArgumentException("LCU " + lcuName + ": unsupported argument " + arg.getClass().getName());
        }
        IDataOutput output = ServiceFactory.call(lcuName, input);
        IData head = output.getHead();
        String code = head == null ? null : head.getString("X_RESULTCODE");
        if (code != null && !"0".equals(code)) {
            throw new Exception("LCU " + lcuName + " failed [" + code + "]$" + head.getString("X_RESULTINFO") + "$");
        }
        IDataset data = output.getData();
        if (data != null && !data.isEmpty()) {
            return data;
        }
        return head != null ? head : new DataMap();
    }

    /** Head of the LCU call: the caller's visit (when there is one) and X_TRANS_CODE. */
    private static IData callerHead(String lcuName) {
        IData head = new DataMap();
        try {
            IVisit visit = SessionManager.getInstance().getVisit();
            if (visit != null && visit.getAll() != null) {
                for (Map.Entry<String, String> entry : visit.getAll().entrySet()) {
                    head.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            // no service session on this thread: the call carries no visit
        }
        head.put("X_TRANS_CODE", lcuName);
        return head;
    }
}
