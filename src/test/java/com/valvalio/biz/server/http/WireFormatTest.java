/*
 * Round-trips the data model between HttpClientAdapter and HttpServerAdapter without a network. A
 * request built by the client is read back by the server, both in the client's own form and as
 * bude pairs. An output is passed through the server's answer building and parsed back by the
 * client, as bude lines, or as the standard row when it has no data. Head fields, String[] values,
 * nested maps, datasets and text with separators, quotes, a newline and non-ASCII characters must
 * all survive.
 */
package com.valvalio.biz.server.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.biz.client.http.HttpClientAdapter;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.service.util.DataCompatibility;

/** The data model across the wire: HttpClientAdapter writes what HttpServerAdapter reads, and back. */
public class WireFormatTest {

    /**
     * Both adapters are used only as converters here; no server or connection is started.
     */
    private final HttpServerAdapter server = new HttpServerAdapter();
    private final HttpClientAdapter client = new HttpClientAdapter();

    /**
     * Row with a name and a String[] value; called with no values it gives an empty array, as for
     * R2.
     */
    private static IData row(String name, String... values) {
        IData row = new DataMap();
        row.put("NAME", name);
        row.put("VALUES", values);
        return row;
    }

    @Test
    public void requestDataArrivesWholeInTheWadeAndTheBudeForm() throws Exception {
        DataInput in = new DataInput();
        in.getHead().put("X_SERVICE_NAME", "SYS_Info_CreateMessage");
        in.getHead().put("STAFF_ID", "TEST0001");
        in.getHead().put("STAFF_EPARCHY_CODE", "0731");
        in.getData().put("INFO_RECES", new String[] { "TEST0001", "TEST0002" });
        // &, =, a space, quotes, a newline and Chinese text make the encoder escape every kind of
        // separator.
        in.getData().put("INFO_TOPIC", "a&b=c \"引号\"\n第二行");
        IData cond = row("COND", "x", "y");
        in.getData().put("COND", cond);
        IDataset rows = new DatasetList();
        rows.add(row("R1", "1"));
        rows.add(row("R2"));
        in.getData().put("ROWS", rows);

        // The client's post body is parsed straight back by the server.
        String wade = client.buildPostDataString(in);
        IDataInput got = server.createDataInput(wade);
        assertEquals("SYS_Info_CreateMessage", got.getHead().getString("X_SERVICE_NAME"));
        assertEquals("TEST0001", got.getHead().getString("STAFF_ID"));
        // STAFF_EPARCHY_CODE sent by the client is read back as ROUTE_EPARCHY_CODE in the server's
        // head.
        assertEquals("0731", got.getHead().getString("ROUTE_EPARCHY_CODE"));
        assertArrayEquals(new String[] { "TEST0001", "TEST0002" }, (String[]) got.getData().get("INFO_RECES"));
        assertEquals("a&b=c \"引号\"\n第二行", got.getData().getString("INFO_TOPIC"));
        assertArrayEquals(new String[] { "x", "y" }, (String[]) ((IData) got.getData().get("COND")).get("VALUES"));
        IDataset gotRows = (IDataset) got.getData().get("ROWS");
        assertEquals("R2", gotRows.getData(1).getString("NAME"));
        assertArrayEquals(new String[] { "1" }, (String[]) gotRows.getData(0).get("VALUES"));

        // the same request as bude pairs: a String[] repeats its key
        IDataInput bude = server.createDataInput(DataCompatibility.toBudeString(DataCompatibility.createDataMap(wade)));
        assertEquals("SYS_Info_CreateMessage", bude.getHead().getString("X_SERVICE_NAME"));
        assertArrayEquals(new String[] { "TEST0001", "TEST0002" }, (String[]) bude.getData().get("INFO_RECES"));
        assertEquals("a&b=c \"引号\"\n第二行", bude.getData().getString("INFO_TOPIC"));
    }

    @Test
    public void answersComeBackAsListsBudeLinesAndTheStandardRow() throws Exception {
        DataOutput out = new DataOutput();
        out.getHead().put("X_RESULTCODE", "0");
        out.getHead().put("X_RESULTINFO", "ok");
        out.getHead().put("X_RESULTTYPE", "1");
        // X_RESULTCOUNT (12) differs from the two rows on purpose, so the tests can tell a copied
        // count from a counted one.
        out.getHead().put("X_RESULTCOUNT", "12");
        out.getData().add(row("甲", "1", "2"));
        out.getData().add(row("乙"));

        IDataInput http = server.createDataInput("X_TRANS_CODE=SYS_X&X_TRANS_TYPE=HTTP");
        // handleOutput prepares the output for this HTTP request, createOutStr renders it, and the
        // client parses the text back into head and rows.
        IDataOutput back = client.buildDataOutput(new DataInput(), server.createOutStr(http, server.handleOutput(http, out)));
        assertEquals(2, back.getData().size());
        assertEquals("12", back.getHead().getString("X_RESULTCOUNT"));
        assertArrayEquals(new String[] { "1", "2" }, (String[]) back.getData().getData(0).get("VALUES"));
        assertEquals("乙", back.getData().getData(1).getString("NAME"));

        // bude lines: one row a line
        IDataInput bude = server.createDataInput("X_TRANS_CODE=SYS_X&X_TRANS_TYPE=HTTP&BUDE_SPEC=httpmap");
        IDataset lines = DataCompatibility.createDatasetList(server.createOutStr(bude, out));
        assertEquals("12", lines.getData(0).getString("X_RECORDNUM"));
        assertArrayEquals(new String[] { "1", "2" }, (String[]) lines.getData(0).get("VALUES"));
        assertEquals("乙", lines.getData(1).getString("NAME"));

        // an answer without data gets the standard row of a single-record interface
        IData head = new DataMap();
        head.put("X_RESULTCODE", "0");
        head.put("X_RESULTINFO", "ok");
        // A JSON request with JSON_SPEC, answered with a head only and null data.
        IDataInput json = server.createDataInput("{\"X_TRANS_CODE\":\"SYS_X\",\"JSON_SPEC\":\"1\"}");
        IData standard = client.buildDataOutput(new DataInput(),
                server.createOutStr(json, server.handleOutput(json, new DataOutput(head, null)))).getData().getData(0);
        assertEquals("0", standard.getString("X_RESULTCODE"));
        assertEquals("ok", standard.getString("X_RESULTINFO"));
        // The standard row copies the head's result code and text and sets X_RECORDNUM to 0 for
        // the missing data.
        assertEquals("0", standard.getString("X_RECORDNUM"));
    }
}
