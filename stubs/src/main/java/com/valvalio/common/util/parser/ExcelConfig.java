// Stand-in for the framework class com.valvalio.common.util.parser.ExcelConfig (the framework itself is not available).
package com.valvalio.common.util.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;

/**
 * The sheet layout of an import or export, from a classpath XML file named by the config string:
 * {@code <dir>/<config>}, {@code <dir>/<config>.xml}, {@code <config>} or {@code <config>.xml},
 * where dir is setting {@code impexp.config.dir} (default {@code impexp}).
 *
 * <pre>
 * &lt;impexp&gt;                                         (any root)
 *   &lt;sheet name="STAFF" desc="Staff" header="true"&gt;  (in workbook order; header: a title row, default true)
 *     &lt;column name="STAFF_ID" desc="Staff id" type="string" nullable="false" length="8"
 *             pattern="[0-9A-Z]+" format="yyyy-MM-dd"/&gt;
 *   &lt;/sheet&gt;
 * &lt;/impexp&gt;
 * </pre>
 *
 * Each sheet becomes an IData with its attributes and {@code columns}, an IDataset of one IData per
 * column with its attributes; desc defaults to name, type (string, int, number, date) to string.
 */
public final class ExcelConfig {

    private ExcelConfig() {
    }

    /** The sheets of the named configuration; empty for a blank name. */
    public static List<IData> getSheets(String config) throws Exception {
        List<IData> sheets = new ArrayList<IData>();
        if (config == null || config.trim().length() == 0) {
            return sheets;
        }
        InputStream in = open(config.trim());
        if (in == null) {
            throw new IllegalArgumentException("import/export configuration not found: " + config);
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        } finally {
            in.close();
        }
        NodeList sheetNodes = doc.getElementsByTagName("sheet");
        for (int i = 0; i < sheetNodes.getLength(); i++) {
            Element sheetElement = (Element) sheetNodes.item(i);
            IData sheet = attributes(sheetElement);
            defaults(sheet, "Sheet" + (i + 1));
            if (!sheet.containsKey("header")) {
                sheet.put("header", "true");
            }
            IDataset columns = new DatasetList();
            NodeList children = sheetElement.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if (node instanceof Element && "column".equals(((Element) node).getTagName())) {
                    IData column = attributes((Element) node);
                    defaults(column, "COL" + (columns.size() + 1));
                    if (!column.containsKey("type")) {
                        column.put("type", "string");
                    }
                    columns.add(column);
                }
            }
            sheet.put("columns", columns);
            sheets.add(sheet);
        }
        return sheets;
    }

    private static InputStream open(String config) {
        String name = config.startsWith("/") ? config.substring(1) : config;
        String dir = GlobalCfg.getProperty("impexp.config.dir", "impexp").trim();
        String prefix = dir.length() == 0 ? "" : (dir.endsWith("/") ? dir : dir + "/");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ExcelConfig.class.getClassLoader();
        }
        for (String candidate : new String[] { prefix + name, prefix + name + ".xml", name, name + ".xml" }) {
            InputStream in = loader.getResourceAsStream(candidate);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    private static IData attributes(Element element) {
        IData data = new DataMap();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            data.put(attr.getNodeName(), attr.getNodeValue().trim());
        }
        return data;
    }

    private static void defaults(IData data, String name) {
        if (data.getString("name", "").length() == 0) {
            data.put("name", name);
        }
        if (data.getString("desc", "").length() == 0) {
            data.put("desc", data.getString("name"));
        }
    }
}
