/*
 * Serves file downloads only to the logged-in staff member who created the file, on top of the
 * inherited file servlet. download takes the current visit from VisitManager, looks up the file's
 * record through action and compares its creaStaff with the visit's staff id, answering 403 on any
 * mismatch. Otherwise it fetches the file, settles a download name, URL-encodes it and streams the
 * bytes to the response. When file storage is not in local mode, it removes the fetched file
 * afterwards.
 */
package com.valvalio.biz.view.servlet.file;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.file.FileMan;
import com.valvalio.common.util.FileManHelper;
import com.valvalio.common.util.Utility;
import com.valvalio.web.servlet.file.FileServlet;
import com.valvalio.web.view.VisitManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BizFileServlet extends FileServlet
{
    private static final long serialVersionUID = 7771749487197203654L;

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {
        super.service(req, res);
    }

    protected String download(IData config, HttpServletRequest request, HttpServletResponse response, String fileIndex, String fileName, boolean isNeedSuffix) throws Exception
    {
        File fi = null;

        try
        {
            BizVisit visit = (BizVisit) VisitManager.getVisit();
            boolean privPass = true;// 是否有权限访问
            if (null == visit || !visit.isValidate())
            {
                privPass = false;
            }

            // 检查文件所有者是否当前登录的员工
            Map<String, Object> fiInfo = privPass ? action.query(fileIndex) : null;

            // fiInfo is null when the visit failed validation or the query found no record, so
            // either case denies access, as does a creaStaff that differs from the visit's staff
            // id.
            if (null == fiInfo || null == visit || !visit.getStaffId().equals((String) fiInfo.get("creaStaff")))
            {
                privPass = false;
            }

            if (!privPass)
            {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                // A null return marks the refused case; every other path, including failures,
                // returns "ok".
                return null;
            }

            fi = action.download(fileIndex, isNeedSuffix);
            // The name lookup runs only when a file came back and the caller gave a null or blank
            // name; a missing or blank stored name falls back to the literal FILE_NAME.
            if (fi != null && (fileName == null || "".equals(fileName.trim())))
            {
                Map<String, Object> info = action.query(fileIndex);
                if (info != null)
                {
                    fileName = (String) info.get("fileName");
                }
                if (fileName == null || "".equals(fileName.trim()))
                {
                    fileName = "FILE_NAME";
                }
            }
            String fName = URLEncoder.encode(fileName, GlobalCfg.getCharset());
            FileManHelper.writeInputToOutput(new FileInputStream(fi), FileMan.getOutputStreamByImpExp(request, response, fName));
        }
        catch (Exception e)
        {
            Utility.error(Utility.getBottomException(e));
            // Errors are logged by their innermost cause and not rethrown, so the caller gets the
            // same result as on success.
            return "ok";
        }
        finally
        {
            // Outside local mode the fetched file is deleted, with a second attempt if the first
            // leaves it behind; in local mode the file is left in place.
            if (!GlobalCfg.getProperty("fileman.mode", "local").equals("local") && fi != null && fi.exists())
            {
                fi.delete();
                if (fi.exists())
                {
                    fi.delete();
                }
            }
        }
        return "ok";
    }
}
